package app.script;

import common.Callback;

/**
 * 脚本执行器，调用脚本执行的入口
 * 
 *
 */
public interface ScriptExecutor extends Callback{
	/**
	 * 执行脚本脚本(语句块)
	 * @param script
	 */
	void run(String script);
	/**
	 * 滴哟给用脚本中的方法
	 * @param name	方法名
	 * @param sign	方法签名
	 * @param params 方法参数
	 */
	void call(String name,String sign,Object[] params);
	/**
	 * 设置事件监听
	 * @param listener
	 */
	void setListener(ScriptListener listener);
}

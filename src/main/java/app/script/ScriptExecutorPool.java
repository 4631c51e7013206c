/*
 * Caches one ScriptExecutor per integer type in a SparseArray and builds each one lazily, by
 * reflection, from the class given to setExecutorClass. release disposes the executor and drops it
 * from the cache, so setExecutorClass must be called before the first getExecutor for any type.
 */
package app.script;

import android.util.SparseArray;

import com.alipay.android.app.exception.AppErrorException;

/**
 * 脚本执行器的池,对脚本执行器进行复用
 *
 */
public class ScriptExecutorPool {
	
	private static ScriptExecutorPool instance = null;
	private static Class executorClass = null;
	private SparseArray executors = new SparseArray();
	
	private ScriptExecutorPool(){
		
	}
	/**
	 * 获取单例对象
	 * @return
	 */
	public static ScriptExecutorPool getInstance(){
		if(instance == null){
			instance = new ScriptExecutorPool();
		}
		return instance;
	}
	/**
	 * 设置用于创建脚本执行器的类
	 * 
	 * @param clazz	实现ScriptExecutor的class对象
	 */
	public static void setExecutorClass(Class clazz){
		executorClass = clazz;
	}
	/**
	 * 获取指定类型对应的脚本执行器
	 * 如果该脚本执行器没有存在则使用setExecutorClass设置的类来
	 * 创建脚本执行器
	 * 
	 * 
	 * @param type 执行器对应的类型
	 * @return
	 */
	public ScriptExecutor getExecutor(int type) throws AppErrorException{
		ScriptExecutor executor = (ScriptExecutor) executors.get(type);
		if(executor == null){
			try {
				// newInstance needs a no-argument constructor; a null executorClass or a failed
				// construction becomes AppErrorException, and nothing is cached, so the next call
				// tries again.
				executor = (ScriptExecutor) executorClass.newInstance();
				executors.put(type, executor);
			} catch (Exception e) {
				throw new  AppErrorException(e.getClass(),"can not creat script excutor");
			}
		}
		return executor;
	}
	/**
	 * 释放指定类型对应的脚本执行器
	 * @param type
	 */
	public void release(int type){
		ScriptExecutor executor = (ScriptExecutor) executors.get(type);
		if(executor != null){
			// dispose is inherited from Callback; removing the entry makes a later getExecutor for
			// this type build a new executor.
			executor.dispose();
			executors.remove(type);
		}
	}
}

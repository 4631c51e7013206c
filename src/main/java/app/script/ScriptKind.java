package app.script;

/**
 * 脚本类别
 *
 */
public enum ScriptKind {
	/**
	 * 语句块
	 */
	Sentence,
	/**
	 * 函数
	 */
	Function
}

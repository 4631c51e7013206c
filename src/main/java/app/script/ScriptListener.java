package app.script;

/**
 * 脚本事件监听: set on a ScriptExecutor through setListener. No caller in this build
 * delivers events through it, so it declares none.
 */
public interface ScriptListener {
}

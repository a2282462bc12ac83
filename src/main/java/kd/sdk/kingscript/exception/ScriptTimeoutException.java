/*
 * Script exception carrying only a message, for script timeouts.
 */
package kd.sdk.kingscript.exception;

/**
 * 脚本超时异常管理
 */
public class ScriptTimeoutException extends ScriptException {
    public ScriptTimeoutException(String message) {
        super(message);
    }
}

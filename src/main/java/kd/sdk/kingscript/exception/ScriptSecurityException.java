/*
 * Script exception carrying only a message, for security violations.
 */
package kd.sdk.kingscript.exception;

/**
 * 脚本安全管理
 */
public class ScriptSecurityException extends ScriptException {
    public ScriptSecurityException(String message) {
        super(message);
    }
}

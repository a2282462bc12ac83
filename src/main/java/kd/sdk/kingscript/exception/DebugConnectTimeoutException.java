/*
 * Script exception carrying only a message, for debug connection timeouts.
 */
package kd.sdk.kingscript.exception;

/**
 * 调试连接超时管理
 */
public class DebugConnectTimeoutException extends ScriptException {
    public DebugConnectTimeoutException(String message) {
        super(message);
    }
}

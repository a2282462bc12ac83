/*
 * Script exception carrying only a message, raised when the engine pool is not ready.
 */
package kd.sdk.kingscript.exception;

/**
 * 引擎池就绪异常
 */
public class EnginePoolNotReadyException extends ScriptException {
    public EnginePoolNotReadyException(String msg) {
        super(msg);
    }
}

/*
 * Script exception carrying only a message, for exceeded limits.
 */
package kd.sdk.kingscript.exception;

/**
 * Limit exceeded.
 */
public class LimitExceededException extends ScriptException {
    public LimitExceededException(String message) {
        super(message);
    }
}

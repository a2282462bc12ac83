/*
 * Script exception type built either with no arguments or around a cause.
 */
package kd.sdk.kingscript.exception;

/**
 * 流程异常管理
 */
public class AbortException extends ScriptException {
	public AbortException() {
	}

	public AbortException(Throwable cause) {
		super(cause);
	}
}

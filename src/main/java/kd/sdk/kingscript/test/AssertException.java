/*
 * A ScriptException that carries only a message, with no cause.
 */
package kd.sdk.kingscript.test;

import kd.sdk.kingscript.exception.ScriptException;

public class AssertException extends ScriptException {
    public AssertException(String message) {
        super(message);
    }
}

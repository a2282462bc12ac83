/*
 * Script exception built either with no arguments or with a message.
 */
package kd.sdk.kingscript.exception;

public class WsDisconnectException extends ScriptException {
    public WsDisconnectException() {
    }

    public WsDisconnectException(String s) {
        super(s);
    }
}

/*
 * A WsProtocol subclass that only forwards its constructor arguments to the parent.
 */
package kd.sdk.kingscript.debug.ws.protocol;

public final class InspectProtocol extends WsProtocol {
    public InspectProtocol(String debugId, String wsUrl, PushMessageHandler pushMessageHandler) {
        super(debugId, wsUrl, pushMessageHandler);
    }
}

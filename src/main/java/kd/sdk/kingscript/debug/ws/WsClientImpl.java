/*
 * Wraps an InspectProtocol built from the debug id, URL and push handler. connect and send pass
 * straight through to it, and disconnect closes it at most once. After disconnect, send throws a
 * ScriptException naming the debug id and URL instead of reaching the protocol.
 */
package kd.sdk.kingscript.debug.ws;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.kingscript.debug.ws.protocol.InspectProtocol;
import kd.sdk.kingscript.debug.ws.protocol.PushMessageHandler;
import kd.sdk.kingscript.exception.ScriptException;

public final class WsClientImpl implements WsClient {
    private final String debugId;
    private final String wsUrl;
    private final InspectProtocol protocol;
    /**
     * Flips once from false to true; compareAndSet lets concurrent disconnect calls race so that
     * only one reaches protocol.close.
     */
    private final AtomicBoolean disconnected = new AtomicBoolean();

    public WsClientImpl(String debugId, String wsUrl, PushMessageHandler pushMessageHandler) {
        this.debugId = debugId;
        this.wsUrl = wsUrl;
        this.protocol = new InspectProtocol(debugId, wsUrl, pushMessageHandler);
    }

    public void connect() {
        protocol.connect();
    }

    @Override
    public void send(String msg) {
        ensureConnect();
        protocol.send(msg);
    }

    @Override
    public void disconnect() {
        if (disconnected.compareAndSet(false, true)) {
            protocol.close();
        }
    }

    private void ensureConnect() {
        if (disconnected.get()) {
            throw new ScriptException("[" + debugId + "] WsSocket has disconnected (wsUrl=" + wsUrl + ").");
        }
    }
}

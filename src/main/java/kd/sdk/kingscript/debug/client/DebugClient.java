/*
 * Declares a debug session client, keyed by debugId, that sends inspector messages and exposes the
 * push handler and the Debugger and Runtime helpers. The factories return the client cached for
 * that debugId.
 */
package kd.sdk.kingscript.debug.client;

import kd.sdk.kingscript.debug.client.inspect.domain.Debugger;
import kd.sdk.kingscript.debug.client.inspect.domain.Runtime;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher;
import kd.sdk.kingscript.debug.ws.protocol.PushMessageHandler;

public interface DebugClient {
    static DebugClient getOrCreate(String debugId, PushMessageHandler pushMessageHandler) {
        return LocalDebugClient.getOrCreate(debugId, pushMessageHandler);
    }

    /**
     * Without a handler, the WebSocket pusher for this debugId is used. It only matters when the
     * cached client does not exist yet.
     */
    static DebugClient getOrCreate(String debugId) {
        return LocalDebugClient.getOrCreate(debugId, WsMessagePusher.get(debugId));
    }

    void inspect(String msg);
    PushMessageHandler getPushMessageHandler();

    Debugger getDebugger();
    Runtime getRuntime();

}

/*
 * Picks the pusher that forwards messages received by the debug server on to other clients, with
 * separate config keys for browser and VSCode targets. Each static getter reads its pusher from a
 * holder in WsMessagePusherHolder, which was built with WsMessageLogOuter.outer next to the key.
 */
package kd.sdk.kingscript.debug.client.messagepusher;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.debug.ws.protocol.PushMessageHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * 将服务端接收到的消息推送到其他客户端。
 */
public interface WsMessagePusher extends PushMessageHandler {

    @ConfigurableItem(desc = "WebSocket消息推送器(推送给浏览器): WsMessagePusher")
    String CONFIG_DEBUG_WSMESSAGEPUSHER = "kingscript.debug.WsMessagePusher";

    @ConfigurableItem(desc = "WebSocket消息推送器(推送给VSCode): WsMessagePusher")
    String CONFIG_DEBUG_WSMESSAGEPUSHER_FOR_VSCODE = "kingscript.debug.WsMessagePusher.vscode";

    static WsMessagePusher get(String debugId) {
        // A null or blank id, or one not starting with "vscode", gets the browser pusher; for
        // example, "vscode-1" selects the VSCode one.
        if (StringUtils.isNotBlank(debugId) && debugId.startsWith("vscode")) {
            return getForVscode();
        }
        return get();
    }

    static WsMessagePusher getForVscode() {
        return WsMessagePusherHolder.HOLDER_FOR_VSCODE.get();
    }

    static WsMessagePusher get() {
        return WsMessagePusherHolder.HOLDER.get();
    }
}

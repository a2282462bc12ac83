/*
 * Keeps one LazySetHolder per push target, each built from that target's config key and the same
 * log-writing WsMessageLogOuter singleton.
 */
package kd.sdk.kingscript.debug.client.messagepusher;

import kd.sdk.kingscript.config.LazySetHolder;

class WsMessagePusherHolder {

    static final LazySetHolder<WsMessagePusher> HOLDER
            = new LazySetHolder<>(WsMessagePusher.CONFIG_DEBUG_WSMESSAGEPUSHER, WsMessageLogOuter.outer);

    static final LazySetHolder<WsMessagePusher> HOLDER_FOR_VSCODE
            = new LazySetHolder<>(WsMessagePusher.CONFIG_DEBUG_WSMESSAGEPUSHER_FOR_VSCODE, WsMessageLogOuter.outer);
}

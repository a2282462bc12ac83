/*
 * Declares the debugging WebSocket client contract, plus static helpers that store, fetch and
 * remove one client per debug id in DebugCache.
 */
package kd.sdk.kingscript.debug.ws;

import kd.sdk.kingscript.debug.cache.DebugCache;
import kd.sdk.kingscript.debug.cache.DebugCacheable;

/**
 * 基于WebSocket连接调试的客户端
 */
public interface WsClient extends DebugCacheable {

    /**
     * 开启连接
     */
    void connect();

    /**
     * 发送消息
     * @param msg
     */
    void send(String msg);

    /**
     * 断开连接
     */
    void disconnect();

    @Override
    default void clearDebug() {
        // clearDebug maps onto disconnect, so clearing debug state goes through the same shutdown
        // path.
        disconnect();
    }

    // region setCache

    static void setCache(String debugId, WsClient wsClient) {
        // For debugId "d1" the key is "d1#WsClient"; getCache and removeCache build the same key,
        // so all three must keep this suffix in step.
        DebugCache.set(debugId + "#WsClient", wsClient);
    }

    // endregion

    // region getCache

    static WsClient getCache(String debugId) {
        return (WsClient) DebugCache.get(debugId + "#WsClient");
    }

    // endregion

    // region removeCache

    static void removeCache(String debugId) {
        DebugCache.remove(debugId + "#WsClient");
    }

    // endregion
}

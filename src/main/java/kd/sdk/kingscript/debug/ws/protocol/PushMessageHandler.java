/*
 * Callback contract for incoming socket text; isConnectionAlive returns true for every debug id
 * unless an implementation overrides it.
 */
package kd.sdk.kingscript.debug.ws.protocol;

import kd.sdk.kingscript.exception.WsDisconnectException;

/**
 * 推送消息处理器
 */
public interface PushMessageHandler {

    void pushMessage(String msg) throws WsDisconnectException;

    default boolean isConnectionAlive(String debugId) {
        return true;
    }
}

/*
 * Singleton WsMessagePusher that writes each pushed message to the application log with a
 * "[WsMessagePusher]" prefix, so messages are seen only by reading logs.
 */
package kd.sdk.kingscript.debug.client.messagepusher;

import kd.sdk.kingscript.log.Loggable;

/**
 * 发送消息到日志输出，不能实时观察消息，只能通过查看日志得到消息。
 */
public final class WsMessageLogOuter implements WsMessagePusher, Loggable {

    public static final WsMessageLogOuter outer = new WsMessageLogOuter();

    private WsMessageLogOuter() {
    }

    @Override
    public void pushMessage(String msg) {
        logger.info("[WsMessagePusher] " + msg);
    }
}

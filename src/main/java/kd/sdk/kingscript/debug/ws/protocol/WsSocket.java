/*
 * Jetty annotated endpoint that holds the session for one connection. onConnect stores the session
 * and releases the latch that awaitConnect waits on for up to 10 seconds, so sendMessage and close
 * depend on onConnect having run. Incoming text is logged at debug level and handed to the
 * PushMessageHandler. Outgoing messages are sent one at a time, and each send is awaited for up to
 * 10 seconds.
 */
package kd.sdk.kingscript.debug.ws.protocol;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.sdk.kingscript.exception.DebugConnectTimeoutException;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;

/**
 * Accepts text frames of up to 64 * 1024 * 1024 bytes, that is 64 MiB.
 */
@WebSocket(maxTextMessageSize = 64 * 1024 * 1024)
public class WsSocket {
    private static final Logger logger = Logs.getLogger();
    /**
     * One limit shared by the connect wait and by each individual send wait.
     */
    private static final long timeout_seconds = 10;
    private final PushMessageHandler pushMessageHandler;
    private Session session;
    private final CountDownLatch connectLatch = new CountDownLatch(1);

    public WsSocket(PushMessageHandler pushMessageHandler) {
        this.pushMessageHandler = pushMessageHandler;
    }

    public void sendMessage(String... messages) {
        try {
            boolean isDebugEnabled = logger.isDebugEnabled();
            for (String msg : messages) {
                if (isDebugEnabled) {
                    logger.debug("Send message: " + msg);
                }
                Future<Void> fut = session.getRemote().sendStringByFuture(msg);
                // Blocking on each future keeps the messages strictly in order. A timeout,
                // interruption or send failure abandons the remaining messages and is rethrown via
                // ScriptException.asRuntime.
                fut.get(timeout_seconds, TimeUnit.SECONDS);
            }
        } catch (Throwable t) {
            throw ScriptException.asRuntime(t);
        }
    }

    public void close() {
        if (session == null) {
            // 未连接上
            return;
        }
        session.close(StatusCode.NORMAL, "");
        if (logger.isDebugEnabled()) {
            logger.debug("Close: " + session);
        }
    }

    public void awaitConnect() throws InterruptedException {
        // await returns false when 10 seconds pass without onConnect, and that case becomes a
        // DebugConnectTimeoutException.
        if (!connectLatch.await(timeout_seconds, TimeUnit.SECONDS)) {
            throw new DebugConnectTimeoutException("awaitConnect exceed " + timeout_seconds + " seconds");
        }
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        this.session = session;
        if (logger.isDebugEnabled()) {
            logger.debug("Got connect: " + session);
        }
        // The latch is counted down only after the session is assigned, so a thread returning from
        // awaitConnect sees the session.
        connectLatch.countDown();
    }

    @OnWebSocketMessage
    public void onMessage(String msg) {
        if (logger.isDebugEnabled()) {
            logger.debug("Receive message: " + msg);
        }
        // There is no try block here, so any exception from the handler leaves this callback.
        pushMessageHandler.pushMessage(msg);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        if (logger.isDebugEnabled()) {
            logger.debug("Connection closed: " + statusCode + (reason == null ? "" : " - " + reason));
        }
    }
}

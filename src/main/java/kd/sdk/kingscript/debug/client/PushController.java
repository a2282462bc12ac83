/*
 * Pushes debugger messages through the client's original push handler and, when a send throws or
 * the connection check fails, closes the engine registered for the debugId. During the close, a
 * daemon helper interrupts the calling thread every 200 ms and a waiting WebSocket thread is
 * interrupted too. The caller then waits up to DebugConfig's timeout for the helper to stop. Cache
 * entries for the debugId are removed in every case.
 */
package kd.sdk.kingscript.debug.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.kingscript.debug.DebugEngineHub;
import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.WsDisconnectException;
import kd.sdk.kingscript.pool.KingScriptEngineProxy;

/**
 * 传送控制器<br>
 *
 */
class PushController {

    /**
     * 传送消息
     *
     * @param msg 消息
     */
    static void push(LocalDebugClient client, String msg) {
        try {
            // 传送消息
            client.originalPushMessageHandler.pushMessage(msg);
        } catch (Throwable e) {
            // Any throwable counts as a lost connection, so the engine is closed before the
            // failure is rethrown; RuntimeExceptions pass through and anything else is wrapped.
            closeEngineOnDisconnect(client.getDebugId());
            if(e instanceof RuntimeException){
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * 检查WebSocket是否还是连接的。如果不是，则停止引擎执行<br>
     *
     */
    static void checkWebSocketAlive(LocalDebugClient client) {
        String debugId = client.getDebugId();
        if (!client.originalPushMessageHandler.isConnectionAlive(debugId)) {
            closeEngineOnDisconnect(debugId);
            throw new WsDisconnectException("websocket disconnected, the debugId is:" + debugId);
        }
    }


    /**
     * 当连接断开时，关闭debugId对应的引擎<br>
     *
     */
    private static void closeEngineOnDisconnect(String debugId) {
        // 获取该debugId对应的引擎
        final KingScriptEngine engine = DebugEngineHub.getEngine(debugId);
        if (engine != null) {
            AtomicBoolean closed = new AtomicBoolean();
            // Started before closing so this thread is repeatedly interrupted out of blocking
            // calls while the engine closes; the closed flag is its stop signal.
            CountDownLatch done = interruptDebugThread(debugId, closed);
            try {
                Thread webSocketThread = DebugEngineHub.getWebSocketThread(debugId);
                // Only another live thread parked in WAITING or TIMED_WAITING is interrupted; this
                // thread is left to the helper.
                if (webSocketThread != null && webSocketThread != Thread.currentThread() && webSocketThread.isAlive()) {
                    Thread.State state = webSocketThread.getState();
                    if (state == Thread.State.WAITING ||
                            state == Thread.State.TIMED_WAITING) {
                        webSocketThread.interrupt();
                    }
                }

                if (engine instanceof KingScriptEngineProxy) {
                    ((KingScriptEngineProxy)engine).forceClose();
                } else {
                    engine.close();
                }

            } finally {
                // Done in finally so the helper stops and the WebSocket thread entry is dropped
                // even if close throws.
                DebugEngineHub.removeWebSocketThread(debugId);
                closed.set(true);
            }
            try {
                // A timeout or an interruption simply ends this wait.
                done.await(DebugConfig.getTimeout(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }

        }

        // 移除与该debugId关联的缓存
        LocalDebugClient.removeCache(debugId);
    }

    private static CountDownLatch interruptDebugThread(String debugId, AtomicBoolean closed) {
        CountDownLatch done = new CountDownLatch(1);
        // 停止正在执行的脚本
        Thread debugThread = Thread.currentThread();
        Thread cth = new Thread("interrupt-debug-" + debugId) {
            @Override
            public void run() {
                try {
                    // Sleeps first, so the first interrupt comes about 200 ms after start, and
                    // rechecks closed right before each interrupt.
                    do {
                        Thread.sleep(200);
                        if(!closed.get()) {
                            debugThread.interrupt();
                        }
                    } while (!closed.get());
                } catch (InterruptedException ignored) {

                } finally {
                    // Counted down in finally so the caller's await is released even if the helper
                    // is interrupted.
                    done.countDown();
                }
            }
        };
        cth.setDaemon(true);
        cth.start();
        return done;
    }
}

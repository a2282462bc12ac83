/*
 * Tears down a debug session once the disable request has been answered. Teardown logs the call
 * chain and drops the session from the keep-alive service and from the client and engine caches.
 * It then marks the session disabled and unregisters it in DebugInfoRegistry. Last, it disconnects
 * any cached WebSocket client and wakes threads still waiting in DebuggerReady or DebuggerGo.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.DebugEngineHub;
import kd.sdk.kingscript.debug.callchain.DebugCallChain;
import kd.sdk.kingscript.debug.client.LocalDebugClient;
import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.debug.keepalive.KeepAliveService;
import kd.sdk.kingscript.debug.ws.WsClient;
import kd.sdk.kingscript.exception.ScriptException;

/**
 * 禁用调试命令
 *
 */
public class DebuggerDisable extends AbstractMethodInterceptor {

    public static final String METHOD = "Debugger.disable";

    public static final String REQUEST_MESSAGE =
            Command.createMethod(METHOD, null).toJSONString();

    @Override
    public void afterResponse(String debugId, String responseMessage, Command requestCommand) {
        disable(debugId);
    }

    /**
     * Lets other requests refuse to run on a session that disable has already marked.
     */
    public static void checkUnDisabled(String debugId) {
        if (isDisabled(debugId)) {
            throw new ScriptException("Debugger is disabled, debugId: " + debugId);
        }
    }

    public static boolean isDisabled(String debugId) {
        return DebugInfoRegistry.get().isDisabled(debugId);
    }

    public static void disable(String debugId) {
        try {
            DebugCallChain.logCallChain(debugId);
            KeepAliveService.remove(debugId);
            LocalDebugClient.removeCache(debugId);
            DebugEngineHub.removeCache(debugId);
            DebugInfoRegistry dir = DebugInfoRegistry.get();
            dir.setDisable(debugId);
            dir.unRegister(debugId);
        } catch (Throwable e) {
            // If a teardown step throws, the socket is still disconnected and waiters still
            // notified before the error goes back to the caller.
            try {
                WsClient wsClient = WsClient.getCache(debugId);
                if (wsClient != null) {
                    wsClient.disconnect();
                }
            } catch (Throwable e1) {
            } finally {
                DebuggerReady.notifyIfStillWait(debugId);
                DebuggerGo.notifyIfStillWait(debugId);
            }
            // The teardown error is rethrown; a disconnect failure above is swallowed so it cannot
            // replace it.
            throw e;
        }
        try {
            WsClient wsClient = WsClient.getCache(debugId);
            if (wsClient != null) {
                wsClient.disconnect();
            }
        } catch (Throwable e) {
        } finally {
            // By now the session is marked disabled, so a DebuggerGo waiter woken here sees
            // isDisabled true and removes its lock key.
            DebuggerReady.notifyIfStillWait(debugId);
            DebuggerGo.notifyIfStillWait(debugId);
        }
    }

    /**
     * Same disable request, built through Command.createAPI with the caller's command id cid.
     */
    public static String createForApi(long cid) {
        return Command.createAPI(cid, METHOD, null).toJSONString();
    }

}

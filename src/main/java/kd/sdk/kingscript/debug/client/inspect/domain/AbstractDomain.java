/*
 * Base of the debugger domain facades: keeps the LocalDebugClient they send through and offers
 * helpers for background work and for spotting error replies.
 */
package kd.sdk.kingscript.debug.client.inspect.domain;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.DebugThreadLocalRestorers;
import kd.sdk.kingscript.debug.client.LocalDebugClient;
import kd.sdk.kingscript.debug.client.inspect.command.ErrorResponse;
import kd.sdk.kingscript.util.JsonUtil;
import kd.sdk.kingscript.util.ThreadUtil;

public abstract class AbstractDomain {

    protected final LocalDebugClient debugClient;

    protected AbstractDomain(LocalDebugClient debugClient) {
        this.debugClient = debugClient;
    }

    public void runAsync(Runnable runnable) {
        // The debugId is read on the new thread, and callInRestored wraps the task for that id.
        ThreadUtil.start(() -> DebugThreadLocalRestorers.callInRestored(debugClient.getDebugId(), () -> {
            runnable.run();
        }));
    }

    public static JSONObject toJSONObject(String msg) {
        return JsonUtil.parseObject(msg);
    }

    public static boolean isErrorResponse(String response) {
        return ErrorResponse.isErrorResponse(toJSONObject(response));
    }

}

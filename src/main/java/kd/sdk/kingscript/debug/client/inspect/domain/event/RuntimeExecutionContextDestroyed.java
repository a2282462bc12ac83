/*
 * Clears the stored execution context id when the destroyed context is the one recorded for this
 * session. Other destroyed contexts leave it alone, and the event passes through unchanged.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;

/**
 * 销毁执行上下文
 *
 */
public class RuntimeExecutionContextDestroyed extends AbstractEventInterceptor {

    public static final String METHOD = "Runtime.executionContextDestroyed";

    @Override
    public String interceptPush(String debugId, String msg, JSONObject msgJsonObject) {
        // executionContextId must be present, because the value from getLong is unboxed into a
        // long.
        long contextId = msgJsonObject.getJSONObject(Command.PARAMS).getLong("executionContextId");
        DebugInfoRegistry dir = DebugInfoRegistry.get();
        if (dir.getRuntimeExecutionContextId(debugId) == contextId) {
            dir.removeRuntimeExecutionContextId(debugId);
        }
        return msg;
    }

}

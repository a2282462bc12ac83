/*
 * Keeps the default execution context id of a debug session. When a context is created with
 * auxData marked isDefault, or with no auxData at all, its id is stored in DebugInfoRegistry. The
 * event itself passes through unchanged.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;

/**
 * 创建执行上下文
 *
 */
public class RuntimeExecutionContextCreated extends AbstractEventInterceptor {

    public static final String METHOD = "Runtime.executionContextCreated";

    @Override
    public String interceptPush(String debugId, String msg, JSONObject msgJsonObject) {
        JSONObject context =
                msgJsonObject.getJSONObject(Command.PARAMS).getJSONObject("context");
        if (context.getJSONObject("auxData") != null) {
            // auxData must carry isDefault, since the Boolean is unboxed here; a false value
            // leaves any stored id in place.
            if (context.getJSONObject("auxData").getBoolean("isDefault")) {
                DebugInfoRegistry.get()
                        .setRuntimeExecutionContextId(debugId, context.getLong("id"));
            }
        } else {
            DebugInfoRegistry.get()
                    .setRuntimeExecutionContextId(debugId, context.getLong("id"));
        }
        return msg;
    }
    
}

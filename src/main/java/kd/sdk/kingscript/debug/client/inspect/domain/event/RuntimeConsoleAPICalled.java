/*
 * Builds the JSON text of a Runtime.consoleAPICalled inspector event from a console level, a debug
 * id and the value that was printed.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;

/**
 * 控制台输出事件
 *
 */
public class RuntimeConsoleAPICalled extends AbstractEventInterceptor {

    public static final String METHOD = "Runtime.consoleAPICalled";

    public enum ConsoleAPICalledEventType {
        /**
         * The constant names are sent as the event's type field, so renaming one changes what the
         * debugger receives.
         */
        log, debug, info, error, warning
    }

    /**
     * The value always goes out as a single string argument, so null becomes "null". The execution
     * context id is looked up by debugId in DebugInfoRegistry, and the timestamp is in epoch
     * milliseconds.
     */
    public static String create(ConsoleAPICalledEventType type, String debugId, Object text) {
        JSONObject arg = new JSONObject();
        arg.put("type", "string");
        arg.put("value", String.valueOf(text));
        JSONArray args = new JSONArray();
        args.add(arg);

        JSONObject params = new JSONObject();
        params.put("type", type.name());
        params.put("args", args);
        params.put("executionContextId", DebugInfoRegistry.get().getRuntimeExecutionContextId(debugId));
        params.put("timestamp", System.currentTimeMillis());
        return Command.createEvent(METHOD, new Params(params)).toJSONString();
    }

}

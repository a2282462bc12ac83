/*
 * Rewrites the location in a breakpoint-resolved event from engine positions back to source
 * positions. The event's script id is looked up in DebugInfoRegistry to get the script path. That
 * path, with the line and column, goes through DebuggerSetBreakpointByUrl.mappingSourceLocation. A
 * mapped result is written into the event, which is reserialized; otherwise the original text is
 * forwarded.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointByUrl;
import kd.sdk.kingscript.debug.client.inspect.interceptor.CustomCommandInterceptor;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

/**
 * 断点位置改变时触发事件
 *
 */
public class DebuggerBreakpointResolved extends AbstractEventInterceptor implements CustomCommandInterceptor {

    public static final String METHOD = "Debugger.breakpointResolved";

    @Override
    public String interceptPush(String debugId, String msg, JSONObject jsonObject) {
        JSONObject locationObject = jsonObject.getJSONObject(Command.PARAMS).getJSONObject("location");
        String scriptId = locationObject.getString("scriptId");
        String url = DebugInfoRegistry.get().getScriptPath(debugId, scriptId);

        // lineNumber is unboxed into an int, so it must be present, while columnNumber stays boxed
        // so its absence can be tested below.
        int lineNumber = locationObject.getInteger("lineNumber");
        Integer columnNumber = locationObject.getInteger("columnNumber");
        // Negative or absent positions are not mapped; the event passes through exactly as
        // received.
        if (lineNumber < 0 || columnNumber == null || columnNumber < 0) {
            return msg;
        }

        SourceMap.Location sourceLocation =
                DebuggerSetBreakpointByUrl.mappingSourceLocation(
                        debugId, url, new SourceMap.Location(lineNumber, columnNumber));
        if (sourceLocation == null) {
            return msg;
        }

        // These puts edit the location object nested inside jsonObject, which is why serializing
        // jsonObject returns the mapped numbers.
        locationObject.put("lineNumber", sourceLocation.getLineNumber());
        locationObject.put("columnNumber", sourceLocation.getColumnNumber());
        return jsonObject.toJSONString();
    }

}

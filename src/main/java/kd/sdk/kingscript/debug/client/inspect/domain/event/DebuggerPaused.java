/*
 * Rewrites a paused event so its call frames report source positions instead of engine positions.
 * For each frame, the url loses the engine's version suffix through
 * DebuggerScriptParsed.scriptPathOf. The frame's location and its functionLocation then go with
 * that path through DebuggerSetBreakpointByUrl.mappingSourceLocation. Positions that map are
 * replaced in place and the rest are kept; the event is reserialized even when nothing changed.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointByUrl;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

/**
 * 当断点中断触发
 *
 */
public class DebuggerPaused extends AbstractEventInterceptor {
    
    public static final String METHOD = "Debugger.paused";

    /**
     * Paused event with no params, serialized once when the class loads.
     */
    public static final String REQUEST_MESSAGE =
            Command.createEvent(METHOD, null).toJSONString();

    @Override
    public String interceptPush(String debugId, String msg, JSONObject msgJsonObject) {
        JSONArray callFrames = 
                msgJsonObject.getJSONObject(Command.PARAMS).getJSONArray("callFrames");
        // Frames are handled in the order received; an empty callFrames array leaves the event
        // content unchanged.
        int n = callFrames.size();
        for (int i = 0; i < n; i++) {
            JSONObject callFrame = callFrames.getJSONObject(i);
            // Example: a url lib/a.js(v1)-2.mjs becomes lib/a.js, the path under which both
            // positions of this frame are mapped.
            String url = DebuggerScriptParsed.scriptPathOf(callFrame.getString("url"));

            JSONObject location = callFrame.getJSONObject("location");
            if (location != null) {
                // lineNumber is unboxed, so it must be present, while a missing columnNumber reads
                // as 0 through getIntValue.
                int lineNumber = location.getInteger("lineNumber");
                int columnNumber = location.getIntValue("columnNumber");
                SourceMap.Location sourceLocation =
                        DebuggerSetBreakpointByUrl.mappingSourceLocation(
                                debugId, url, new SourceMap.Location(lineNumber, columnNumber));
                if (sourceLocation != null) {
                    location.put("lineNumber", sourceLocation.getLineNumber());
                    location.put("columnNumber", sourceLocation.getColumnNumber());
                }
            }

            // functionLocation gets the same mapping with the same frame url and is skipped when
            // the frame has none.
            location = callFrame.getJSONObject("functionLocation");
            if (location != null) {
                int lineNumber = location.getInteger("lineNumber");
                int columnNumber = location.getIntValue("columnNumber");
                SourceMap.Location sourceLocation =
                        DebuggerSetBreakpointByUrl.mappingSourceLocation(
                                debugId, url, new SourceMap.Location(lineNumber, columnNumber));
                if (sourceLocation != null) {
                    location.put("lineNumber", sourceLocation.getLineNumber());
                    location.put("columnNumber", sourceLocation.getColumnNumber());
                }
            }
        }
        return msgJsonObject.toJSONString();
    }

}

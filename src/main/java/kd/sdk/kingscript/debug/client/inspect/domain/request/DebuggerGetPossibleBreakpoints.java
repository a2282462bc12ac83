/*
 * Builds a possible-breakpoints request whose start is column 0 of the given line in the given
 * script; only start is set, with no end position.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

/**
 * 获取该行的有效断点
 *
 */
public class DebuggerGetPossibleBreakpoints extends AbstractMethodInterceptor {

    public static final String METHOD = "Debugger.getPossibleBreakpoints";

    public static String create(String scriptId, int lineIndex) {
        JSONObject start = new JSONObject();
        start.put("scriptId", scriptId);
        // lineIndex is passed straight through as lineNumber, with no conversion between numbering
        // bases.
        start.put("lineNumber", lineIndex);
        start.put("columnNumber", 0);

        JSONObject json = new JSONObject();
        json.put("start", start);

        Command cmd = Command.createMethod(METHOD, new Params(json));
        return cmd.toJSONString();
    }

}

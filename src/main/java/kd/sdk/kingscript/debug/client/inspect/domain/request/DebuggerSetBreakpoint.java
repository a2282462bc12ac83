/*
 * Rewrites a setBreakpoint request for a prepared session. It first registers the breakpoint's
 * script path for that session. It then maps the requested source position through the script's
 * source map, using DebuggerSetBreakpointByUrl.mappingTargetLocation, to the position in the
 * script the engine runs. The original message is kept when the position is unchanged. A new
 * message is built when the position moved, and null is returned when no mapping is found.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

public class DebuggerSetBreakpoint extends AbstractMethodInterceptor {
	
	public static final String METHOD = "Debugger.setBreakpoint";

	@Override
	public String interceptRequest(String debugId, String msg, Command cmd) {

		DebugInfoRegistry dir = DebugInfoRegistry.get();
		String enginePoolName = dir.findEnginePoolName(debugId);
		// A session without an engine pool name is not prepared, so its request is passed through
		// unmapped.
		if (enginePoolName == null) {
			// ignore
			return msg;
		}

		// register the script path of the breakpoint for this debug session
		JSONObject params = cmd.getParams().getJSONObject();
		JSONObject location = params.getJSONObject("location");
		// The location carries a scriptId, which the registry turns into the script path used both
		// for registration and for the source map lookup.
		String url = DebugInfoRegistry.get().getScriptPath(cmd.getDebugId(), location.getString("scriptId"));
		dir.register(debugId, new String[] { url }, enginePoolName, AccountProvider.get().getSessionId(), AccountProvider.get().getUserName());

		// lineNumber is required: a missing value unboxes to a NullPointerException. A missing
		// columnNumber reads as 0.
		int lineNumber = location.getInteger("lineNumber");
		int columnNumber = location.getIntValue("columnNumber");
		SourceMap.Location targetLocation = DebuggerSetBreakpointByUrl.mappingTargetLocation(cmd.getDebugId(), url, new SourceMap.Location(lineNumber, columnNumber));
		// Null is returned when there is no engine for the session or the source map gives no
		// location.
		if (targetLocation == null) {
			return null;
		} else {
			if (targetLocation.getLineNumber() == lineNumber && targetLocation.getColumnNumber() == columnNumber) {
				return msg;
			} else {
				location.put("lineNumber", targetLocation.getLineNumber());
				location.put("columnNumber", targetLocation.getColumnNumber());
				return cmd.toJSONString();
			}
		}
	}

}

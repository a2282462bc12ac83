/*
 * Builds setBreakpointsActive requests carrying an "active" flag; the method is Replayable and
 * uses the base class handling.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

public class DebuggerSetBreakpointsActive extends AbstractMethodInterceptor implements DebuggerSwitchEngine.Replayable {
	
	public static final String METHOD = "Debugger.setBreakpointsActive";

	public static String create(boolean active) {
		JSONObject obj = new JSONObject();
		obj.put("active", active);
		return Command.createMethod(METHOD, new Params(obj)).toJSONString();
	}

	/**
	 * Sends the same params as create, routed through createAPI with the caller's cid.
	 */
	public static String createForApi(long cid, boolean active) {
		JSONObject obj = new JSONObject();
		obj.put("active", active);
		return Command.createAPI(cid, METHOD, new Params(obj)).toJSONString();
	}

}

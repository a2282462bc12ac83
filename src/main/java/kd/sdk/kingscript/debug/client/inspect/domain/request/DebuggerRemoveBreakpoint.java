/*
 * Lets removeBreakpoint requests through unchanged, but only for sessions that have an engine pool
 * name registered. The builders put the breakpointId into the params.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.exception.ScriptException;

public class DebuggerRemoveBreakpoint extends AbstractMethodInterceptor {
	
	public static final String METHOD = "Debugger.removeBreakpoint";

	@Override
	public String interceptRequest(String debugId, String msg, Command cmd) {
		DebugInfoRegistry dir = DebugInfoRegistry.get();
		String enginePoolName = dir.findEnginePoolName(debugId);
		// The engine pool name comes from the registry that DebuggerPrepare fills; without it the
		// request fails with a hint to call prepare first.
		if (enginePoolName == null) {
			throw new ScriptException("[" + debugId + "] Debugger not prepared, call " + DebuggerPrepare.METHOD + " before " + METHOD + ".");
		}

		// The original message is forwarded as-is; this handler only checks the precondition.
		return msg;
	}

	/**
	 * For example, create("bp1") gives params {"breakpointId":"bp1"}; createForApi adds the
	 * caller's cid through createAPI.
	 */
	public static String create(String breakpointId) {
		JSONObject obj = new JSONObject();
		obj.put("breakpointId", breakpointId);
		return Command.createMethod(METHOD, new Params(obj)).toJSONString();
	}

	public static String createForApi(long cid, String breakpointId) {
		JSONObject obj = new JSONObject();
		obj.put("breakpointId", breakpointId);
		return Command.createAPI(cid, METHOD, new Params(obj)).toJSONString();
	}

}

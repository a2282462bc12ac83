/*
 * Handles the prepare pseudo-method, which registers the script paths and engine pool name for a
 * debug session in DebugInfoRegistry, together with the current account's session id and user
 * name. Other handlers look up that engine pool name: removeBreakpoint rejects a session without
 * one, and setBreakpoint and setBreakpointByUrl forward their request unchanged. So prepare has to
 * come before them. create and createForApi build the same params, one through
 * Command.createMethod and the other through Command.createAPI with a caller-given cid.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;
import kd.sdk.kingscript.debug.client.inspect.interceptor.CustomCommandInterceptor;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.exception.ScriptException;

public class DebuggerPrepare extends AbstractMethodInterceptor implements CustomCommandInterceptor {
	
	public static final String METHOD = "Debugger.prepare";

	@Override
	public boolean isPseudoMethod() {
		return true;
	}

	@Override
	public String interceptRequest(String debugId, String msg, Command cmd) {
		// Params must be present. enginePoolName may be absent and is then registered as null.
		Params params = cmd.getParams();
		JSONObject paramsObj = params.getJSONObject();
		String enginePoolName = paramsObj.getString("enginePoolName");
		JSONArray scriptPathsArray = paramsObj.getJSONArray("scriptPaths");
		// A missing or empty scriptPaths array is rejected before anything is registered.
		if (scriptPathsArray == null || scriptPathsArray.isEmpty()) {
			throw new ScriptException("[" + debugId + "] scriptPaths can't be empty");
		}

		// Each array element becomes one registered script path.
		String[] scriptPaths = scriptPathsArray.toArray(new String[scriptPathsArray.size()]);
		DebugInfoRegistry.get().register(debugId, scriptPaths, enginePoolName, AccountProvider.get().getSessionId(),
				AccountProvider.get().getUserName());
		return null;
	}

	/**
	 * For example, create("pool", "a.js", "b.js") gives params
	 * {"enginePoolName":"pool","scriptPaths":["a.js","b.js"]}.
	 */
	public static String create(String enginePoolName, String... scriptPaths) {
		JSONObject obj = new JSONObject();
		obj.put("enginePoolName", enginePoolName);
		JSONArray arr = new JSONArray();
		arr.addAll(Arrays.asList(scriptPaths));
		obj.put("scriptPaths", arr);
		return Command.createMethod(METHOD, new Params(obj)).toJSONString();
	}

	public static String createForApi(long cid, String enginePoolName, String... scriptPaths) {
		JSONObject obj = new JSONObject();
		obj.put("enginePoolName", enginePoolName);
		JSONArray arr = new JSONArray();
		arr.addAll(Arrays.asList(scriptPaths));
		obj.put("scriptPaths", arr);
		return Command.createAPI(cid, METHOD, new Params(obj)).toJSONString();
	}

}

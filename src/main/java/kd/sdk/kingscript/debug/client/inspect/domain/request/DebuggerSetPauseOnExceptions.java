/*
 * Builds setPauseOnExceptions requests that carry a "state" value; the method is Replayable.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

public class DebuggerSetPauseOnExceptions extends AbstractMethodInterceptor implements DebuggerSwitchEngine.Replayable {

	public static final String METHOD = "Debugger.setPauseOnExceptions";

	/**
	 * Each constant's name is sent as-is through name(), so renaming a constant changes the value
	 * on the wire.
	 */
	public enum Mode {

		none, caught, uncaught, all

	}

	public static String create(Mode model) {
		JSONObject obj = new JSONObject();
		obj.put("state", model.name());
		return Command.createMethod(METHOD, new Params(obj)).toJSONString();
	}

	/**
	 * The raw state string is sent without checking it against Mode.
	 */
	public static String createForApi(long cid, String state) {
		JSONObject obj = new JSONObject();
		obj.put("state", state);
		return Command.createAPI(cid, METHOD, new Params(obj)).toJSONString();
	}

}

/*
 * Builds setSkipAllPauses requests carrying a "skip" flag; the method is Replayable and uses the
 * base class handling.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

public class DebuggerSetSkipAllPauses extends AbstractMethodInterceptor implements DebuggerSwitchEngine.Replayable {
	
	public static final String METHOD = "Debugger.setSkipAllPauses";

	public static String create(boolean skip) {
		JSONObject obj = new JSONObject();
		obj.put("skip", skip);
		return Command.createMethod(METHOD, new Params(obj)).toJSONString();
	}

}

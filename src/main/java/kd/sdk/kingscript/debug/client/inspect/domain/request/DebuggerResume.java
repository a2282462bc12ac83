/*
 * After a resume request, removes the session's recorded Debugger.pause message from
 * DebugInfoRegistry, so the pause is no longer among its replay messages.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;

public class DebuggerResume extends AbstractMethodInterceptor {
	
	public static final String METHOD = "Debugger.resume";

	/**
	 * Runs after the request has been handled. It only cleans up the registry and leaves the
	 * message alone.
	 */
	@Override
	public void afterRequest(String debugId, String requestMessage, Command requestCommand) {
		// 移除缓存的 Debugger.pause 回放记录
		DebugInfoRegistry.get().removeReplayMessage(debugId, DebuggerPause.METHOD);
	}

	/**
	 * create sends terminateOnResume, while createForApi sends no params at all.
	 */
	public static String create(boolean terminateOnResume) {
		JSONObject obj = new JSONObject();
		obj.put("terminateOnResume", terminateOnResume);
		return Command.createMethod(METHOD, new Params(obj)).toJSONString();
	}

	public static String createForApi(long cid) {
		return Command.createAPI(cid, METHOD, null).toJSONString();
	}

}

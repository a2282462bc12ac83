/*
 * Holds the pause method name and its request builders; being Replayable lets its message be
 * recorded for the session, and DebuggerResume later drops that record.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.client.inspect.command.Command;

public class DebuggerPause extends AbstractMethodInterceptor implements DebuggerSwitchEngine.Replayable {
	public static final String METHOD = "Debugger.pause";

	public static final String REQUEST_MESSAGE = Command.createMethod(METHOD, null).toJSONString();

	public static String createForApi(long cid) {
		return Command.createAPI(cid, METHOD, null).toJSONString();
	}

}

/*
 * Names the setAsyncCallStackDepth method and marks it Replayable, with no handling beyond the
 * base class.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerSetAsyncCallStackDepth extends AbstractMethodInterceptor implements DebuggerSwitchEngine.Replayable {
	
	public static final String METHOD = "Debugger.setAsyncCallStackDepth";

}

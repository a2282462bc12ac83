/*
 * Holds the Debugger.resumed event name and a params-free event message serialized once; pushed
 * resumed events pass through unchanged.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import kd.sdk.kingscript.debug.client.inspect.command.Command;

/**
 * 执行恢复事件
 *
 */
public class DebuggerResumed extends AbstractEventInterceptor {

    public static final String METHOD = "Debugger.resumed";

    public static final String REQUEST_MESSAGE =
            Command.createEvent(METHOD, null).toJSONString();
    
}

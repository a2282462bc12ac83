/*
 * Holds the Debugger.prepared event name and an event message with no params, serialized once; it
 * is marked as a CustomCommandInterceptor and passes pushes through unchanged.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.interceptor.CustomCommandInterceptor;

public class DebuggerPrepared extends AbstractEventInterceptor
        implements CustomCommandInterceptor {

    public static final String METHOD = "Debugger.prepared";

    public static final String REQUEST_MESSAGE =
            Command.createEvent(METHOD, null).toJSONString();
    
}

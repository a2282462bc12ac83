/*
 * Builds parameterless Debugger.stepOut request JSON and serves as the interceptor class
 * registered for that method.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.client.inspect.command.Command;

/**
 * Steps out of the function call.
 */
public class DebuggerStepOut extends AbstractMethodInterceptor {

    public static final String METHOD = "Debugger.stepOut";

    public static final String REQUEST_MESSAGE = Command.createMethod(METHOD, null).toJSONString();

    /**
     * Builds a fresh message on each call, tagged with the given cid through createAPI.
     */
    public static String createForApi(long cid) {
        return Command.createAPI(cid, METHOD, null).toJSONString();
    }
}

/*
 * Builds Debugger.stepInto request JSON and serves as the interceptor class registered for that
 * method.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.client.inspect.command.Command;

/**
 * Steps into the function call.<br>
 */
public class DebuggerStepInto extends AbstractMethodInterceptor {

    public static final String METHOD = "Debugger.stepInto";

    public static final String REQUEST_MESSAGE = Command.createMethod(METHOD, null).toJSONString();

    /**
     * Rebuilt on each call so it carries the caller's cid, unlike the shared REQUEST_MESSAGE.
     */
    public static String createForApi(long cid) {
        return Command.createAPI(cid, METHOD, null).toJSONString();
    }
}

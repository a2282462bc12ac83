/*
 * Supplies the parameterless Runtime.disable request JSON, built once at class load, and serves as
 * that method's interceptor class.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.client.inspect.command.Command;

/**
 * Disables execution contexts reporting.
 */
public class RuntimeDisable extends AbstractMethodInterceptor {

    public static final String METHOD = "Runtime.disable";

    public static final String REQUEST_MESSAGE = Command.createMethod(METHOD, null).toJSONString();
}

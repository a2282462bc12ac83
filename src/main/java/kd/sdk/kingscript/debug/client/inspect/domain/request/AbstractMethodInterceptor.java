/*
 * Base for interceptors of request commands. By default a request is forwarded as given, its
 * response is returned unchanged, and both after-hooks do nothing. A subclass that reports itself
 * as a pseudo method gets null from interceptRequest instead of the request text, unless it
 * overrides that method too.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.interceptor.CommandInterceptor;

/**
 * 方法拦截器
 *
 */
public abstract class AbstractMethodInterceptor implements CommandInterceptor<Command> {

    public boolean isPseudoMethod() {
        return false;
    }

    @Override
    public String interceptRequest(String debugId, String requestMessage, Command requestCommand) {
        if (isPseudoMethod()) {
            return null;
        }
        return requestMessage;
    }

    @Override
    public void afterRequest(String debugId, String requestMessage, Command requestCommand) {
    }

    @Override
    public String interceptResponse(String debugId, String responseMessage, Command requestCommand) {
        return responseMessage;
    }

    @Override
    public void afterResponse(String debugId, String responseMessage, Command requestCommand) {
    }

}

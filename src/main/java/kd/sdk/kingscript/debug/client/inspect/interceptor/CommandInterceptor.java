package kd.sdk.kingscript.debug.client.inspect.interceptor;

import kd.sdk.kingscript.debug.client.inspect.domain.Domains;
import kd.sdk.kingscript.log.Loggable;

/**
 * Intercepts an inspector command, registered by its method name.
 */
public interface CommandInterceptor<T> extends Loggable {

    default String getMethod() {
        return Domains.getMethod(getClass());
    }

}

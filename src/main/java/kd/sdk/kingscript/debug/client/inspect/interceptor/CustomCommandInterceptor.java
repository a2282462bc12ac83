package kd.sdk.kingscript.debug.client.inspect.interceptor;

/**
 * CustomCommandInterceptor<br>
 * marker for interceptors of custom (non-standard) inspector methods
 */
public interface CustomCommandInterceptor {


}

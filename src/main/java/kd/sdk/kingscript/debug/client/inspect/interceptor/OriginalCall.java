package kd.sdk.kingscript.debug.client.inspect.interceptor;

/**
 * original call to process
 */
@FunctionalInterface
public interface OriginalCall {

    /**
     * Receives the wrapped message, or null when a request is not sent on.
     */
    void call(String message);

}

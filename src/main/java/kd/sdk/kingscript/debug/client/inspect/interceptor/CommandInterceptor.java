package kd.sdk.kingscript.debug.client.inspect.interceptor;

import kd.sdk.kingscript.debug.client.inspect.domain.Domains;
import kd.sdk.kingscript.log.Loggable;

/**
 * Intercepts an inspector command, registered by its method name.
 */
public interface CommandInterceptor<T> extends Loggable {

    /**
     * Registry key: the method name resolved from the implementing class, so each class maps to
     * one method.
     */
    default String getMethod() {
        return Domains.getMethod(getClass());
    }

    /**
     * before the request is sent to the backend; null ends the request
     */
    default String interceptRequest(String debugId, String requestMessage, T request) {
        return requestMessage;
    }

    /**
     * Called after the original call has received the message, which may be null.
     */
    default void afterRequest(String debugId, String requestMessage, T request) {
    }

    /**
     * before the response is handed back to the front end
     */
    default String interceptResponse(String debugId, String responseMessage, T request) {
        return responseMessage;
    }

    default void afterResponse(String debugId, String responseMessage, T request) {
    }

    /**
     * before an event is pushed to the front end
     */
    default String interceptPush(String debugId, String msg, T msgJsonObject) {
        return msg;
    }

    default void afterPush(String debugId, String msg) {
    }

}

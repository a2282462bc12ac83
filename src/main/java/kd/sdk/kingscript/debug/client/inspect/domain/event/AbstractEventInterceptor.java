/*
 * Base for interceptors of pushed event messages, typed on JSONObject; by default each pushed
 * message passes through as given and nothing runs after the push.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.interceptor.CommandInterceptor;

/**
 * 事件拦截器
 *
 */
public abstract class AbstractEventInterceptor implements CommandInterceptor<JSONObject> {

    /**
     * Returning msg itself forwards the original text, so subclasses that do not override this
     * never reserialize the JSON.
     */
    @Override
    public String interceptPush(String debugId, String msg, JSONObject msgJsonObject) {
        return msg;
    }

    @Override
    public void afterPush(String debugId, String msg) {

    }

}

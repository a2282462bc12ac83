package kd.sdk.kingscript.debug.client.inspect.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.ErrorResponse;
import kd.sdk.kingscript.debug.client.inspect.domain.event.AbstractEventInterceptor;
import kd.sdk.kingscript.debug.client.inspect.domain.request.AbstractMethodInterceptor;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointByUrl;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSwitchEngine;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.log.Loggable;

/**
 * Passes inspector requests, responses and events through the registered interceptors
 * and wraps the result with sid and debugId.
 */
public final class MessageProcessor implements Loggable {

    private final String debugId;

    public MessageProcessor(String debugId) {
        this.debugId = debugId;
    }

    /**
     * Adds sid and debugId to every outgoing message. A negative id marks a message with no real
     * request id and is removed: id -1 goes, ids 0 and 7 stay.
     */
    private String wrapMessage(JSONObject json, String sid) {
        json.put(Command.SID, sid);
        json.put(Command.DEBUGID, debugId);
        Long id = json.getLong(Command.ID);
        if (id != null && id < 0) {
            json.remove(Command.ID);
        }
        return json.toJSONString();
    }

    /**
     * processes an event pushed by the backend
     *
     * @param sid session id
     * @param msg original event message
     * @param msgJsonObject original event message json
     * @param cb OriginalCall
     */
    public void processEvent(String sid, String msg, JSONObject msgJsonObject, OriginalCall cb) {
        // Events have no request command; the method is read from msgJsonObject, so it must not be
        // null here.
        doProcess(msg, msgJsonObject, null, cb, json -> wrapMessage(json, sid), false);
    }

    /**
     * processes the response to a request command; adds cid (if any) and method to the message,
     * and logs error responses
     *
     * @param jsonString original json
     * @param requestCommand the request json Command
     * @param cb OriginalCall
     */
    public void processResponse(String jsonString, Command requestCommand, OriginalCall cb) {
        doProcess(jsonString, null, requestCommand, cb, json -> {
            // addIdForResponse
            String cid = requestCommand.getCid();
            if (cid != null) {
                json.put(Command.CID, cid);
            }
            // The method is copied onto the response so the receiver can tell which request it
            // answers.
            json.put(Command.METHOD, requestCommand.getMethod());
            String ret = wrapMessage(json, requestCommand.getSid());

            // The check runs after wrapping, so the logged text includes sid and debugId.
            if (ErrorResponse.isErrorResponse(json)) {
                logger.error(ret);
            }
            return ret;
        }, false);
    }

    /**
     * called for a request that is not processed; does nothing
     *
     * @param requestCommand the request json Command
     */
    public void onSkipProcessRequest(Command requestCommand) {
        // do nothing !
    }

    /**
     * processes a request command through its interceptor, if any, and passes the result to the original call;
     * a null result means the request is not sent on
     *
     * @param requestCommand the request json Command
     * @param cb OriginalCall
     */
    public void processRequest(Command requestCommand, OriginalCall cb) {
        doProcess(requestCommand.toJSONString(), null, requestCommand, cb, json -> wrapMessage(json, requestCommand.getSid()), true);
    }

    /**
     * looks up the interceptor for the message's method and lets it intercept the message;
     * messages without interceptor are only wrapped
     *
     * @param msg original message
     * @param msgJsonObject original message json, null for requests and responses
     * @param requestCommand the request json Command
     * @param cb OriginalCall
     * @param wrapper wraps the processed message
     * @param request whether the message is a request
     */
    private void doProcess(String msg, JSONObject msgJsonObject, Command requestCommand, OriginalCall cb, Wrapper wrapper, boolean request) {
        // Requests and responses take the method from requestCommand, which must then be non-null;
        // events read it from their own json.
        String method = msgJsonObject == null ? requestCommand.getMethod() : msgJsonObject.getString(Command.METHOD);
        CommandInterceptor interceptor = CommandInterceptors.get(method);
        if (interceptor != null) {
            if (interceptor instanceof AbstractMethodInterceptor) {
                AbstractMethodInterceptor methodInterceptor = (AbstractMethodInterceptor) interceptor;
                if (request) {
                    String ret = methodInterceptor.interceptRequest(debugId, msg, requestCommand);
                    // pseudo method request command should end the processRequest flow without sending to backend
                    if (ret != null && !methodInterceptor.isPseudoMethod()) {
                        ret = wrapper.wrap(JSON.parseObject(ret));
                        // The cache takes the original msg, not ret, so replay resends the request
                        // as it came in, before interception and wrapping.
                        if (methodInterceptor instanceof DebuggerSwitchEngine.Replayable
                                && DebugInfoRegistry.get().getRequestEngineRound(debugId) == 1) {
                            // save the message for replay on a switched engine, only during the first engine round
                            // every breakpoint is kept, other methods keep their last message
                            DebuggerSwitchEngine.saveForReplay(debugId, methodInterceptor instanceof DebuggerSetBreakpointByUrl ? msg : method, msg);
                        }
                    } else {
                        // A pseudo method is handled here alone; cb is still called, with null.
                        ret = null;
                    }
                    cb.call(ret);
                    // Runs after cb and sees the wrapped message, or null.
                    methodInterceptor.afterRequest(debugId, ret, requestCommand);
                } else {
                    // Responses are never cached for replay.
                    String ret = methodInterceptor.interceptResponse(debugId, msg, requestCommand);
                    if (ret == null) {
                        ret = null;
                    } else {
                        ret = wrapper.wrap(JSON.parseObject(ret));
                    }
                    cb.call(ret);
                    methodInterceptor.afterResponse(debugId, ret, requestCommand);
                }
            } else if (interceptor instanceof AbstractEventInterceptor) {
                AbstractEventInterceptor eventInterceptor = (AbstractEventInterceptor) interceptor;
                String ret = eventInterceptor.interceptPush(debugId, msg, msgJsonObject);
                ret = wrapper.wrap(JSON.parseObject(ret));
                cb.call(ret);
                // afterPush gets the wrapped text, not the original msg.
                eventInterceptor.afterPush(debugId, ret);
            } else {
                // Only method and event interceptors are dispatched; any other implementation
                // fails loudly.
                throw new UnsupportedOperationException("Unsupported CommandInterceptor: " + interceptor);
            }
        } else {
            // A message with no registered interceptor is passed on unchanged except for the
            // wrapper.
            msg = wrapper.wrap(JSON.parseObject(msg));
            cb.call(msg);
        }
    }

    @FunctionalInterface
    private interface Wrapper {

        String wrap(JSONObject json);

    }

}

/*
 * Runs one inspector debug session per debugId, caches it under debugId plus "#LocalDebugClient",
 * and serializes commands so that, apart from keep-alive, one request occupies the slot at a time.
 * requestSync locks the request reference, waits for the previous command to clear, and records
 * the parsed command with a null value. It then routes the command to one of four senders
 * depending on a cached WebSocket client, debugId registration and a known WebSocket URL, and
 * waits for the value to be filled. Every message passed to sendBack goes through a wrapping
 * handler: events go to push_event, anything else to response_method. response_method stores the
 * processed result or error in the slot and notifies waiters. waitComplete blocks new commands
 * while the pending one drains.
 */
package kd.sdk.kingscript.debug.client;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kd.sdk.kingscript.debug.DebugThreadLocalRestorers;
import kd.sdk.kingscript.debug.cache.DebugCache;
import kd.sdk.kingscript.debug.callchain.DebugCallChain;
import kd.sdk.kingscript.debug.callchain.DebugCallSpan;
import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.ErrorResponse;
import kd.sdk.kingscript.debug.client.inspect.command.JsonRpcErrorCode;
import kd.sdk.kingscript.debug.client.inspect.command.MessageType;
import kd.sdk.kingscript.debug.client.inspect.command.Result;
import kd.sdk.kingscript.debug.client.inspect.domain.Debugger;
import kd.sdk.kingscript.debug.client.inspect.domain.Runtime;
import kd.sdk.kingscript.debug.client.inspect.domain.event.RuntimeConsoleAPICalled;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerKeepAlive;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPrepare;
import kd.sdk.kingscript.debug.client.inspect.interceptor.MessageProcessor;
import kd.sdk.kingscript.debug.client.inspect.interceptor.RequestSequence;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessageLogOuter;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.debug.client.remote.RemoteDebugClient;
import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.debug.ws.WsClient;
import kd.sdk.kingscript.debug.ws.WsClientImpl;
import kd.sdk.kingscript.debug.ws.protocol.PushMessageHandler;
import kd.sdk.kingscript.debug.ws.registry.WsClientRegistry;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.exception.ScriptTimeoutException;
import kd.sdk.kingscript.log.Loggable;
import kd.sdk.kingscript.util.Call;
import kd.sdk.kingscript.util.JsonUtil;
import kd.sdk.kingscript.util.ThreadUtil;
import kd.sdk.kingscript.util.Tuple;

public final class LocalDebugClient implements DebugClient, Loggable {
    private final String debugId;

    /**
     * Drops the cached client so the next getOrCreate for this debugId builds a fresh one; the key
     * must match the one getOrCreate uses.
     */
    public static void removeCache(String debugId) {
        DebugCache.remove(debugId + "#LocalDebugClient");
    }

    /**
     * Returns the cached client or builds and caches one on a miss; the handler argument only
     * affects a newly built client, so later calls keep the first handler.
     */
    static LocalDebugClient getOrCreate(String debugId, PushMessageHandler pushMessageHandler) {
        LocalDebugClient client = (LocalDebugClient) DebugCache.get(debugId + "#LocalDebugClient");
        if (client == null) {
            client = new LocalDebugClient(debugId, pushMessageHandler);
            DebugCache.set(debugId + "#LocalDebugClient", client);
        }
        return client;
    }

    private final MessageProcessor processor;
    private final PushMessageHandler pushMessageHandler;
    /**
     * The unwrapped handler, or the log-output fallback when none was given; pushMessageHandler
     * below is the processing wrapper around it.
     */
    final PushMessageHandler originalPushMessageHandler;
    /**
     * Single pending-request slot: key is the parsed command, value stays null until a response
     * string or Throwable is stored. A null reference means no request is pending. The
     * AtomicReference itself is the monitor all waiters synchronize and notify on.
     */
    private AtomicReference<Tuple<Command, Object>/* Object: String or Throwable */> request = new AtomicReference<>();
    /**
     * Diagnostic snapshot of the current request (time, message, thread), shown in timeout and
     * waitComplete messages; cleared and refilled under the request lock for each new request.
     */
    private Map<String, Object> requestingEnv = new HashMap<>();
    /**
     * True only while waitComplete runs; requestSync rejects new commands with "Script engine is
     * closing." during that time.
     */
    private volatile boolean waitingComplete = false;
    /**
     * Debugger and Runtime are created on first use by their getters and reused afterwards.
     */
    private Debugger debugger;
    private Runtime runtime;

    private LocalDebugClient(String debugId, PushMessageHandler pushMessageHandler) {
        this.debugId = debugId;
        this.processor = new MessageProcessor(debugId);
        // Without a handler, processed messages are written to the log instead of being pushed
        // anywhere.
        if (pushMessageHandler == null) {
            logger.warn("[" + debugId + "] PushMessageHandler is null, use " + WsMessageLogOuter.outer.getClass().getName() + " to output the messages.");
            pushMessageHandler = WsMessageLogOuter.outer;
        }
        this.originalPushMessageHandler = pushMessageHandler;
        // Each message is parsed and dispatched with the session's thread-locals restored: events
        // go to push_event, everything else is treated as the answer to the pending request.
        this.pushMessageHandler = msg -> DebugThreadLocalRestorers.callInRestored(debugId, () -> {
            JSONObject json = JsonUtil.parseObject(msg);
            if (RequestSequence.isEvent(json)) {
                push_event(msg, json);
            } else {
                response_method(msg, json);
            }
        });

    }

    /**
     * Each event gets the next SID from the session sequence and runs through the processor inside
     * a call-chain span. Any failure is logged and rethrown as ScriptException carrying the raw
     * message.
     */
    private void push_event(String msg, JSONObject json) {
        try {
            String sid = RequestSequence.nextSID(debugId);
            try (DebugCallSpan ignore = DebugCallChain.create(debugId, json.getString(Command.CID), sid, json.getString(Command.METHOD), MessageType.EVENT, "push_event")) {
                processor.processEvent(sid, msg, json, ret -> {
                    // A null processed result means the event is swallowed: nothing is logged,
                    // pushed or echoed.
                    if (ret != null) {
                        JSONObject retJson = JsonUtil.parseObject(ret);
                        if (logger.isInfoEnabled()) {
                            if (DebugConfig.isKdpLogDetail()) {
                                logKDP("Push " + ret);
                            } else {
                                logKDP("Push SID " + sid + " - " + retJson.getString(Command.METHOD) + " - " + debugId);
                            }
                        }

                        // For events the push happens before the optional console echo.
                        PushController.push(this, ret);

                        if (DebugConfig.isKdpEchoCommand(debugId)) {
                            echoCommand(ret, false);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            String error = "Push event error: " + e.getMessage() + " , the message is: " + msg;
            logger.error(error, e);
            throw new ScriptException(error, e);
        }
    }

    private void response_method(String msg, JSONObject json) {
        Tuple<Command, Object> response = request.get();
        // A response arriving while no request is pending is dropped.
        if (response == null) return;
        // Carries the processed response, or the error from the catch, out to the finally block.
        // If the processor delivers null, the slot value stays null and the requester keeps
        // waiting.
        AtomicReference retRef = new AtomicReference();//response
        Command command = response.getKey();

        try (DebugCallSpan ignore = DebugCallChain.create(debugId, command.getCid(), command.getSid(), command.getMethod(), MessageType.RESPONSE_METHOD, "response_method")) {
            processor.processResponse(msg, command, ret -> {
                retRef.set(ret);
                if (ret != null) {
                    if (logger.isInfoEnabled()) {
                        if (DebugConfig.isKdpLogDetail()) {
                            logKDP("Response " + ret);
                        } else {
                            String resp = command.getSid() + " - " + command.getMethod() + " - " + debugId;
                            String cid = command.getCid();
                            if (cid != null) resp = cid + '-' + resp;
                            logKDP("Response " + resp);
                        }
                    }

                    //Debugger.disable的响应：先回显，再推送
                    if (DebuggerDisable.METHOD.equals(command.getMethod())) {
                        if (DebugConfig.isKdpEchoCommand(debugId)) {
                            echoCommand(ret, false);
                        }

                        PushController.push(this, ret);
                    } else {
                        // All other responses are pushed first and echoed afterwards.
                        PushController.push(this, ret);

                        if (DebugConfig.isKdpEchoCommand(debugId)) {
                            echoCommand(ret, false);
                        }
                    }
                }
            });
        } catch (Throwable e) {
            String error = "Response method error: " + e.getMessage() + " , the message is: " + msg;
            logger.error(error, e);
            ScriptException ex = new ScriptException(error, e);
            // Stored so the waiting requester rethrows this error instead of waiting for a
            // timeout.
            retRef.set(ex);
            throw ex;
        } finally {
            // Runs on success and failure. It writes to the tuple captured on entry, so a slot
            // already cleared by a timeout is not refilled.
            synchronized (this.request) {
                response.setValue(retRef.get());
                this.request.notifyAll();
            }
        }
    }


    /**
     * Uses the WebSocket URL registered for this debugId.
     */
    public void connect() {
        connect(WsClientRegistry.get().getWsUrl(debugId));
    }

    /**
     * Incoming WebSocket messages are fed to sendBack and so pass through the processing wrapper.
     * Caching the client makes requestAsync take the normal path from then on.
     */
    public void connect(String wsUrl) {//上送连接
        WsClient wsClient = new WsClientImpl(debugId, wsUrl, msg -> sendBack(msg));
        wsClient.connect();

        WsClient.setCache(debugId, wsClient);
    }

    /**
     * Unregisters first; the nested finally blocks still remove and disconnect the cached socket
     * if unregistering or cache removal throws.
     */
    public void disconnect() {
        try {
            WsClientRegistry.get().unRegister(debugId);
        } finally {
            WsClient wsClient = WsClient.getCache(debugId);
            if (wsClient != null) {
                try {
                    WsClient.removeCache(debugId);
                } finally {
                    wsClient.disconnect();
                }
            }
        }
    }

    /**
     * Sets the closing flag and, if a request is pending, waits up to the configured command
     * timeout (step 1000) for the slot to become null. An interrupt ends the wait silently, and
     * the flag is reset in every case.
     */
    public void waitComplete() {
        synchronized (this.request) {
            waitingComplete = true;
            try {
                if (this.request.get() != null) {
                    String msg = "[" + debugId + "] waitComplete (@" + Thread.currentThread().getName() + "): " + requestingEnv;
                    logger.info(msg);
                    SteppedTiming.wait(DebugConfig.getRequestCommandTimeout(), 1000, this.request, () -> this.request.get() == null);

                }
            } catch (InterruptedException e) {
                //ignore
            } finally {
                waitingComplete = false;
            }
        }

    }

    /**
     * Waits (step 200) until the pending tuple's value is filled, then returns it as a string or
     * rethrows a stored Throwable as a runtime exception. The timeout message is built from the
     * command before waiting starts.
     */
    private String waitAndGetResponse() {
        try {
            SteppedTiming.waitWithTimeoutException(DebugConfig.getRequestCommandTimeout(), 200, this.request, () -> this.request.get().getValue() != null, "waitAndGetResponse timeout: " +request.get().getKey().toJSONString());
            Object obj = this.request.get().getValue();
            if (obj instanceof Throwable) {
                throw ScriptException.asRuntime((Throwable)obj);
            } else {
                return (String)obj;
            }
        } catch (ScriptTimeoutException e){
            //超时，清除当前请求
            synchronized (this.request) {
                this.request.set(null);
                this.request.notifyAll();
            }

            throw e;
        } catch (InterruptedException e) {
            throw ScriptException.asRuntime(e);
        }
    }

    @Override
    public void inspect(String msg) {
        // The response string is discarded; callers needing it use requestSync.
        requestSync(msg);
    }

    /**
     * Sends one inspector command and blocks until its response or an error arrives. It installs
     * the session thread-locals and checks the socket before parsing.
     */
    public String requestSync(String msg) {
        DebugThreadLocalRestorers.install(debugId);

        PushController.checkWebSocketAlive(this);

        JSONObject json = JsonUtil.parseObject(msg);
        String method = json.getString(Command.METHOD);
        // Keep-alive is answered directly. parseRequestCommand is called with useRequest false, so
        // it neither takes the lock nor touches the slot.
        if (DebuggerKeepAlive.METHOD.equals(method)) {
            return DebuggerKeepAlive.requestKeepAlive(debugId, msg, parseRequestCommand(msg, false, false));
        }

        // Everything below runs holding the request monitor; the closing check and slot handling
        // rely on that.
        synchronized (this.request) {
            if (waitingComplete) {
                throw new ScriptException("Script engine is closing.");
            }
            boolean interrupted = false;
            String cid = json.getString(Command.CID);
            // The prefix marks the thread during the request: cid "7" and method "Debugger.pause"
            // give "CID-7-Debugger.pause-"; without a cid it is "Debugger.pause-".
            String threadNamePrefix = (cid == null ? (method + '-') : ("CID-" + cid + '-' + method + '-'));
            try (ThreadUtil.ThreadNameMarker ignore = ThreadUtil.markName(threadNamePrefix)) {
                DebuggerKeepAlive.touchKeepAlive(debugId);
                // Waits for an earlier command to leave the slot, or fails naming both the new
                // message and the previous requesting snapshot.
                SteppedTiming.waitWithTimeoutException(DebugConfig.getRequestCommandTimeout(), 200, this.request, () -> this.request.get() == null, "Request timeout, current request command: " + msg + ", previous requesting: " + requestingEnv);
                requestingEnv.clear();
                requestingEnv.put("ts", new Date());
                requestingEnv.put("msg", msg);
                requestingEnv.put("thread", Thread.currentThread());

                // requestAsync fills the slot through parseRequestCommand before sending, so a
                // response arriving early can still be matched.
                requestAsync(msg);

                DebuggerKeepAlive.touchKeepAlive(debugId);
                return waitAndGetResponse();
            } catch (InterruptedException e) {
                interrupted = true;
                throw new ScriptException(e);
            } finally {
                // Keep-alive is touched unless interrupted. The slot is always cleared and waiters
                // notified, so waitComplete and queued requests can proceed even after errors.
                if (!interrupted) {
                    DebuggerKeepAlive.touchKeepAlive(debugId);
                }
                this.request.set(null);
                this.request.notifyAll();
            }
        }
    }

    /**
     * Routing: no cached socket and debugId unregistered goes to request_prepare; a cached socket
     * goes to request_normal. A registered debugId without a socket goes to request_snoop if no
     * URL is known, else to request_remote. Returns the command's SID.
     */
    private long requestAsync(String msg) {
        WsClient wsClient = WsClient.getCache(debugId);
        if (wsClient == null && !DebugInfoRegistry.get().hasRegistered(debugId)) {
            return request_prepare(msg);
        }

        if (wsClient != null) {
            return request_normal(wsClient, msg);
        }

        String wsUrl = WsClientRegistry.get().getWsUrl(debugId);
        if (wsUrl == null) {
            return request_snoop(msg);
        } else {
            return request_remote(msg);
        }
    }

    private Command parseRequestCommand(String msg, boolean genSID) {
        return parseRequestCommand(msg, genSID, true);
    }

    /**
     * With genSID, Debugger.prepare resets the SID sequence and any other method takes the next
     * SID; without it the SID in the message is kept. useRequest decides whether the command
     * becomes the pending slot entry.
     */
    private Command parseRequestCommand(String msg, boolean genSID, boolean useRequest) {
        Command command = Command.parse(msg);
        if (genSID) {
            String sid;
            if (DebuggerPrepare.METHOD.equals(command.getMethod())) {
                sid = RequestSequence.resetSID(debugId);
            } else {
                sid = RequestSequence.nextSID(debugId);
            }
            command.setSid(sid);
        }
        command.setDebugId(this.debugId);
        if (useRequest) this.request.set(new Tuple<>(command, null));
        return command;
    }

    /**
     * Before a session is prepared, only allowed methods are processed; each is answered with an
     * empty result sent through the same handler as inbound messages.
     */
    private long request_prepare(final String msg) {
        Command command = parseRequestCommand(msg, true);
        try (DebugCallSpan span = DebugCallChain.create(debugId, command.getCid(), command.getSid(), command.getMethod(), MessageType.REQUEST_METHOD, "request_prepare")) {
            try {
                final String method = command.getMethod();
                if (!RequestMethods.allowRequestBeforePrepare(method)) {
                    processor.onSkipProcessRequest(command);
                    String error = "Debugger not prepare, or the session has been lost, or script engine is not in running(debugId=" + debugId + ")--please dot it before startup or during breakpoint paused.";
                    // Caught below, logged and answered with an error response, so the caller gets
                    // the SID instead of this exception.
                    throw new ScriptException(error);
                } else {
                    processor.processRequest(command, ret -> {
                        if (logger.isInfoEnabled()) {
                            if (DebugConfig.isKdpLogDetail()) {
                                logKDP("Request " + command.toJSONString());
                            } else {
                                logKDP("Request " + command.getSid() + " - " + method + " - " + debugId);
                            }
                        }

                        callWithEchoCommand(() -> sendBackEmptyResult(command), command);
                    });
                    return Long.parseLong(command.getSid());
                }
            } catch (Throwable t) {
                // Processing failures are turned into an error response rather than propagated.
                return onRequestError_process_command(command, t);
            }
        }
    }

    /**
     * If the processor yields null, the command is answered locally with an empty result.
     * Otherwise the processed text goes over the socket and the reply arrives later through
     * sendBack.
     */
    private long request_normal(WsClient wsClient, final String msg) {
        Command command = parseRequestCommand(msg, true);
        try (DebugCallSpan span = DebugCallChain.create(debugId, command.getCid(), command.getSid(), command.getMethod(), MessageType.REQUEST_METHOD, "request_normal")) {

            try {
                processor.processRequest(command, ret -> {
                    if (ret == null) {
                        if (logger.isInfoEnabled()) {
                            if (DebugConfig.isKdpLogDetail()) {
                                logKDP("Request " + command.toJSONString());
                            } else {
                                logKDP("Request " + command.getSid() + " - " + command.getMethod() + " - " + debugId);
                            }
                        }
                        callWithEchoCommand(() -> sendBackEmptyResult(command), command);
                    } else {
                        if (logger.isInfoEnabled()) {
                            if (DebugConfig.isKdpLogDetail()) {
                                logKDP("Request " + ret);
                            } else {
                                logKDP("Request " + command.getSid() + " - " + command.getMethod() + " - " + debugId);
                            }
                        }
                        callWithEchoCommand(() -> wsClient.send(ret), command);
                    }
                });

                return Long.parseLong(command.getSid());

            } catch (Throwable t) {
                return onRequestError_process_command(command, t);
            }
        }
    }

    /**
     * Used when registered but with no socket or URL. Allowed methods are answered locally with an
     * empty result. Disallowed methods skip processing and fall through to an engine-not-found
     * error response.
     */
    private long request_snoop(final String msg) {
        Command command = parseRequestCommand(msg, true);
        try (DebugCallSpan span = DebugCallChain.create(debugId, command.getCid(), command.getSid(), command.getMethod(), MessageType.REQUEST_METHOD, "request_snoop")) {
            final String method = command.getMethod();
            if (!RequestMethods.allowRequestWhileSnoop(method)) {
                processor.onSkipProcessRequest(command);
            } else {
                try {
                    processor.processRequest(command, ret -> {
                        if (logger.isInfoEnabled()) {
                            if (DebugConfig.isKdpLogDetail()) {
                                logKDP("Request " + command.toJSONString());
                            } else {
                                logKDP("Request " + command.getSid() + " - " + method + " - " + debugId);
                            }
                        }

                        callWithEchoCommand(() -> sendBackEmptyResult(command), command);
                    });
                    return Long.parseLong(command.getSid());
                } catch (Throwable t) {
                    return onRequestError_process_command(command, t);
                }
            }
        }
        // Reached only for methods not allowed while snooping.
        String error = "The session has been lost, or script engine is not in running, please dot it before startup or during breakpoint paused. (debugId:" + debugId + ")";
        return onRequestError_executing_engine_not_found(command, error);
    }

    /**
     * Forwards the raw message to a remote client synchronously and takes the SID from its reply,
     * because no local SID is generated. The span starts with "-1" and is updated once the SID is
     * known.
     */
    private long request_remote(final String msg) {
        RemoteDebugClient remoteDebugClient = new RemoteDebugClient(debugId);
        Command command = parseRequestCommand(msg, /*genSID*/false);
        try (DebugCallSpan span = DebugCallChain.create(debugId, command.getCid(), /*sid:-1*/"-1", command.getMethod(), MessageType.REQUEST_METHOD, "request_remote")) {
            span.setRemoteCall(true);
            String finalRet = remoteDebugClient.requestSync(msg);//request result
            long sid = JsonUtil.parseObject(finalRet).getLong(Command.SID);
            command.setSid(String.valueOf(sid));
            // Filling the slot here lets waitAndGetResponse return at once with the remote reply.
            this.request.get().setValue(finalRet);

            span.setSid(sid);
            return sid;
        }
    }

    /**
     * Logs the failure and, unless the session is disabled, sends a PROCESS_COMMAND_ERROR response
     * carrying the command id.
     */
    private long onRequestError_process_command(Command command, Throwable t) {
        String msg = "ProcessRequest " + command.getMethod() + " error: " + t.getMessage() + ", command: " + command.toJSONString();
        logger.error(msg, t);
        if (!DebuggerDisable.isDisabled(debugId)) {
            ErrorResponse errorResponse = new ErrorResponse(command.getId(), JsonRpcErrorCode.PROCESS_COMMAND_ERROR.getCode(), msg);
            sendBack(errorResponse.toString());
        }
        return Long.parseLong(command.getSid());
    }

    /**
     * Like the handler above, but uses EXECUTING_ENGINE_NOT_FOUND and does not log.
     */
    private long onRequestError_executing_engine_not_found(Command command, String error) {
        if (!DebuggerDisable.isDisabled(debugId)) {
            String msg = "ProcessRequest " + command.getMethod() + " error: " + error;
            ErrorResponse errorResponse = new ErrorResponse(command.getId(), JsonRpcErrorCode.EXECUTING_ENGINE_NOT_FOUND.getCode(), msg);
            sendBack(errorResponse.toString());
        }
        return Long.parseLong(command.getSid());
    }

    /**
     * Builds an empty result echoing the command's id, debugId, method, SID and cid, so it can be
     * matched to the request.
     */
    private void sendBackEmptyResult(Command command) {
        String result = new Result().toJSONString(command.getId(), command.getDebugId(), command.getMethod(), command.getSid(), command.getCid());
        sendBack(result);
    }

    /**
     * Passes through the processing wrapper, unlike sendBackWithoutProcess, which hands the text
     * to PushController as is.
     */
    public void sendBack(String msg) {
        this.pushMessageHandler.pushMessage(msg);
    }

    public void sendBackWithoutProcess(String msg) {
        PushController.push(this, msg);
    }

    @Override
    public PushMessageHandler getPushMessageHandler() {
        return this.pushMessageHandler;
    }

    public String getDebugId() {
        return this.debugId;
    }

    @Override
    public Debugger getDebugger() {
        if(this.debugger == null) {
            this.debugger = new Debugger(this);
        }
        return this.debugger;
    }

    @Override
    public Runtime getRuntime() {
        if(this.runtime == null) {
            this.runtime = new Runtime(this);
        }
        return this.runtime;
    }

    /**
     * With echo enabled, Debugger.disable is echoed before the call runs and every other method
     * after it.
     */
    private void callWithEchoCommand(Call call, Command command) {
        boolean echoCommand = DebugConfig.isKdpEchoCommand(this.debugId);
        if (echoCommand && DebuggerDisable.METHOD.equals(command.getMethod())) {
            echoCommand(command.toJSONString(), true);
        }

        call.call();

        if (echoCommand && !DebuggerDisable.METHOD.equals(command.getMethod())) {
            echoCommand(command.toJSONString(), true);
        }
    }
    /**
     * Skips messages without a method and console-API events. For a request with no cid, SID "12"
     * and method "Debugger.resume", the console line is "-->--12 Debugger.resume"; responses use
     * "<--". The log is written asynchronously through Runtime.
     */
    private void echoCommand(String ret, boolean request) {
        JSONObject json = JsonUtil.parseObject(ret);
        String method = json.getString(Command.METHOD);
        if(Objects.nonNull(method) && !RuntimeConsoleAPICalled.METHOD.equals(method)) {
            String cid = json.getString(Command.CID);
            if (cid == null) cid = "-";
            String sid = json.getString(Command.SID);
            String consoleMessage = (request ? "-->" : "<--") + cid + '-' + sid + ' ' + method;
            this.getRuntime().runAsync(() -> {
                this.getRuntime().notifyConsoleLog(consoleMessage);
            });
        }
    }

    /**
     * Logs at info level; callers check isInfoEnabled before building the text.
     */
    public static void logKDP(String msg) {
        logger.info(msg);
    }


}

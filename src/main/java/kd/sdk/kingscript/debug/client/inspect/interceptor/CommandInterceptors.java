/*
 * Keeps one interceptor per inspector method name in a static concurrent map, which the static
 * initializer fills with the event and request interceptors listed in it when the class loads.
 * Each entry is keyed by the interceptor's own getMethod(), so if two interceptors report the same
 * method, only the later one is kept. MessageProcessor.doProcess calls get with the method of each
 * request, response or event. When get returns null, doProcess only wraps the message and forwards
 * it unchanged.
 */
package kd.sdk.kingscript.debug.client.inspect.interceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerBreakpointResolved;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerEvalBegan;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerEvalEnded;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerPaused;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerPrepared;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerResumed;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerScriptParsed;
import kd.sdk.kingscript.debug.client.inspect.domain.event.RuntimeConsoleAPICalled;
import kd.sdk.kingscript.debug.client.inspect.domain.event.RuntimeExecutionContextCreated;
import kd.sdk.kingscript.debug.client.inspect.domain.event.RuntimeExecutionContextDestroyed;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEchoCommand;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEnable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEvaluateOnCallFrame;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGetPossibleBreakpoints;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGetProperties;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGetScriptSource;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGo;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPause;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPrepare;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerReady;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerRemoveBreakpoint;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerResume;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetAsyncCallStackDepth;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBlackboxPatterns;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpoint;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointByUrl;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointsActive;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetPauseOnExceptions;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetSkipAllPauses;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetVariableValue;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerStepInto;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerStepOut;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerStepOver;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSwitchEngine;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeEnable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeEvaluate;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeRunIfWaitingForDebugger;

/**
 * Registry of command interceptors, keyed by method name.
 */
public final class CommandInterceptors {

    /**
     * ConcurrentHashMap lets addCommandInterceptor run after startup while lookups are in
     * progress. It rejects null keys, so an interceptor whose getMethod() returns null makes put
     * throw NullPointerException.
     */
    private final static Map<String, CommandInterceptor> map = new ConcurrentHashMap<>();

    static {// add all interceptors here

        // events
        addCommandInterceptor(new DebuggerBreakpointResolved());
        // Each instance registered here must extend AbstractMethodInterceptor or
        // AbstractEventInterceptor; any other CommandInterceptor makes MessageProcessor throw
        // UnsupportedOperationException when its method arrives.
        addCommandInterceptor(new DebuggerEvalBegan());
        addCommandInterceptor(new DebuggerEvalEnded());
        addCommandInterceptor(new DebuggerPaused());
        addCommandInterceptor(new DebuggerPrepared());
        addCommandInterceptor(new DebuggerResumed());
        addCommandInterceptor(new DebuggerScriptParsed());

        addCommandInterceptor(new RuntimeConsoleAPICalled());
        addCommandInterceptor(new RuntimeExecutionContextCreated());
        addCommandInterceptor(new RuntimeExecutionContextDestroyed());

        // requests
        addCommandInterceptor(new DebuggerDisable());
        addCommandInterceptor(new DebuggerEchoCommand());
        addCommandInterceptor(new DebuggerEnable());
        addCommandInterceptor(new DebuggerEvaluateOnCallFrame());
        addCommandInterceptor(new DebuggerGetPossibleBreakpoints());
        addCommandInterceptor(new DebuggerGetProperties());
        addCommandInterceptor(new DebuggerGetScriptSource());
        addCommandInterceptor(new DebuggerGo());
        addCommandInterceptor(new DebuggerPause());
        addCommandInterceptor(new DebuggerPrepare());
        addCommandInterceptor(new DebuggerReady());
        addCommandInterceptor(new DebuggerRemoveBreakpoint());
        addCommandInterceptor(new DebuggerResume());
        addCommandInterceptor(new DebuggerSetAsyncCallStackDepth());
        addCommandInterceptor(new DebuggerSetBlackboxPatterns());
        addCommandInterceptor(new DebuggerSetBreakpoint());
        addCommandInterceptor(new DebuggerSetBreakpointByUrl());
        addCommandInterceptor(new DebuggerSetBreakpointsActive());
        addCommandInterceptor(new DebuggerSetPauseOnExceptions());
        addCommandInterceptor(new DebuggerSetSkipAllPauses());
        addCommandInterceptor(new DebuggerSetVariableValue());
        addCommandInterceptor(new DebuggerStepInto());
        addCommandInterceptor(new DebuggerStepOut());
        addCommandInterceptor(new DebuggerStepOver());
        // Its interceptRequest adds the replay messages cached for the debugId under
        // replayMessageList before the switch request is sent on.
        addCommandInterceptor(new DebuggerSwitchEngine());

        // RuntimeDisable does not implement Replayable, so its requests go through the interceptor
        // path but are never passed to saveForReplay.
        addCommandInterceptor(new RuntimeDisable());
        // RuntimeEnable and RuntimeRunIfWaitingForDebugger implement
        // DebuggerSwitchEngine.Replayable. While the request engine round is 1, MessageProcessor
        // therefore passes each of their forwarded requests to saveForReplay, keyed by method
        // name.
        addCommandInterceptor(new RuntimeEnable());
        addCommandInterceptor(new RuntimeEvaluate());
        addCommandInterceptor(new RuntimeRunIfWaitingForDebugger());
    }

    /**
     * Stores the interceptor under the key from getMethod(), which by default is
     * Domains.getMethod(getClass()). Any existing entry for that key is replaced, so a later call
     * can override a default registered above.
     */
    public static void addCommandInterceptor(CommandInterceptor commandInterceptor) {
        map.put(commandInterceptor.getMethod(), commandInterceptor);
    }

    /**
     * Returns null for a null method or an unregistered one. A null method arises, for example,
     * when an event's JSON has no method field, because fastjson's getString then yields null.
     */
    public static CommandInterceptor get(String method) {
        // Checked first because ConcurrentHashMap.get throws NullPointerException on a null key.
        if (method == null) {
            return null;
        }
        return map.get(method);
    }
}

/*
 * Holds two fixed whitelists of debugger request method names, filled once in the static block and
 * only read afterwards. Exact string membership decides whether a method may be requested before
 * the prepare step or while snooping.
 */
package kd.sdk.kingscript.debug.client;

import java.util.HashSet;
import java.util.Set;

import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEchoCommand;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEvaluateOnCallFrame;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerKeepAlive;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPrepare;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerRemoveBreakpoint;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpoint;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointByUrl;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointsActive;

/**
 * 在特定状态下允许请求的方法<br>
 *
 */
final class RequestMethods {
    /**
     * Holds the same eight names as snoopSet plus DebuggerPrepare.METHOD, nine in all.
     */
    private final static Set<String> prepareSet = new HashSet<>(16);
    private final static Set<String> snoopSet = new HashSet<>(16);

    static {
        prepareSet.add(DebuggerPrepare.METHOD);
        prepareSet.add(DebuggerKeepAlive.METHOD);
        prepareSet.add(DebuggerDisable.METHOD);
        prepareSet.add(DebuggerSetBreakpointsActive.METHOD);
        prepareSet.add(DebuggerSetBreakpointByUrl.METHOD);
        prepareSet.add(DebuggerSetBreakpoint.METHOD);
        prepareSet.add(DebuggerRemoveBreakpoint.METHOD);
        prepareSet.add(DebuggerEchoCommand.METHOD);
        prepareSet.add(DebuggerEvaluateOnCallFrame.METHOD);

        snoopSet.add(DebuggerKeepAlive.METHOD);
        snoopSet.add(DebuggerDisable.METHOD);
        snoopSet.add(DebuggerSetBreakpointsActive.METHOD);
        snoopSet.add(DebuggerSetBreakpointByUrl.METHOD);
        snoopSet.add(DebuggerSetBreakpoint.METHOD);
        snoopSet.add(DebuggerRemoveBreakpoint.METHOD);
        snoopSet.add(DebuggerEchoCommand.METHOD);
        snoopSet.add(DebuggerEvaluateOnCallFrame.METHOD);
    }

    /**
     * 允许在prepare之前请求的方法<br>
     *
     */
    static boolean allowRequestBeforePrepare(String method) {
        // Returns false for any name not added in the static block, and the match is
        // case-sensitive.
        return prepareSet.contains(method);
    }

    /**
     * 允许在snoop期间请求的方法<br>
     *
     */
    static boolean allowRequestWhileSnoop(String method) {
        // Behaves like allowRequestBeforePrepare except that DebuggerPrepare.METHOD gives false
        // here.
        return snoopSet.contains(method);
    }
}

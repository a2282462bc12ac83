package kd.sdk.kingscript.debug.client;

import java.util.HashSet;
import java.util.Set;

/**
 * 在特定状态下允许请求的方法<br>
 *
 */
final class RequestMethods {
    private final static Set<String> prepareSet = new HashSet<>(16);
    private final static Set<String> snoopSet = new HashSet<>(16);

    static {
        prepareSet.add("Debugger.prepare");
        prepareSet.add("Debugger.keepAlive");
        prepareSet.add("Debugger.disable");
        prepareSet.add("Debugger.setBreakpointsActive");
        prepareSet.add("Debugger.setBreakpointByUrl");
        prepareSet.add("Debugger.setBreakpoint");
        prepareSet.add("Debugger.removeBreakpoint");
        prepareSet.add("Debugger.echoCommand");
        prepareSet.add("Debugger.evaluateOnCallFrame");

        snoopSet.add("Debugger.keepAlive");
        snoopSet.add("Debugger.disable");
        snoopSet.add("Debugger.setBreakpointsActive");
        snoopSet.add("Debugger.setBreakpointByUrl");
        snoopSet.add("Debugger.setBreakpoint");
        snoopSet.add("Debugger.removeBreakpoint");
        snoopSet.add("Debugger.echoCommand");
        snoopSet.add("Debugger.evaluateOnCallFrame");
    }

    /**
     * 允许在prepare之前请求的方法<br>
     *
     */
    static boolean allowRequestBeforePrepare(String method) {
        return prepareSet.contains(method);
    }

    /**
     * 允许在snoop期间请求的方法<br>
     *
     */
    static boolean allowRequestWhileSnoop(String method) {
        return snoopSet.contains(method);
    }
}

/*
 * Entry point for resource probes: touch runs the timeout check and records probe data into the
 * current thread's ProbeContext, and loop creates a ProbeLoop that watches touches inside a loop.
 */
package kd.sdk.kingscript.monitor.cost.probe;

import kd.sdk.kingscript.config.Env;
import kd.sdk.kingscript.monitor.cost.probe.data.ProbeData;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;

public final class Probe {

    private Probe() {}

    /**
     * Read once at class initialization; later changes to the environment are not seen.
     */
    private static boolean kingscriptEnable = Env.isKingScriptEnable();

    public static void touch(String name) {
        touch(ProbeData.touchOf(name));
    }

    public static void touch(ProbeData probeData) {
       if (kingscriptEnable) {
           TimeoutChecker.checkIfSetup();

           ProbeContext ctx = ProbeContext.get();
           // Without an entered ProbeContext on this thread the touch is dropped.
           if (ctx != null) {
               ctx.touch(probeData);
           }
       }
    }

    public static ProbeLoop loop(int checkStep) {
        return new ProbeLoop(checkStep);
    }

    public static ProbeLoop loop() {
        // Uses the step from the kingscript.monitor.probe.loopCheckStep property, default 1.
        return new ProbeLoop(ProbeConfig.getLoopCheckStep());
    }
}

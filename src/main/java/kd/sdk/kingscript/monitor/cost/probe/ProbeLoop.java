/*
 * Detects probes that are touched inside a loop. It snapshots each probe's touch count at
 * creation; checkLoopAccess is called once per iteration and every checkStep calls compares
 * current counts with the snapshot. A changed or new probe whose config does not allow loop access
 * triggers its level's action: items that check immediately are handled at these steps, the others
 * at close. It must be created inside an entered ProbeContext.
 */
package kd.sdk.kingscript.monitor.cost.probe;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.kingscript.monitor.cost.probe.action.LimitExceededAction;
import kd.sdk.kingscript.monitor.cost.probe.config.ProbeCheckLevel;
import kd.sdk.kingscript.monitor.cost.probe.config.ProbeItemConfig;
import kd.sdk.kingscript.monitor.cost.probe.data.ProbeData;

@SuppressWarnings("rawtypes")
public final class ProbeLoop implements AutoCloseable {

    private ProbeContext probeContext;

    private Map<String,Integer> timesMap;
    private final int checkStep;
    private int checkStepIndex;
    private int round;
    private boolean thrown = false;

    ProbeLoop(int checkStep) {
        assert checkStep > 0;
        this.checkStep = checkStep;
        this.probeContext = ProbeContext.get();
        // Without an entered ProbeContext, probeContext is null and this line throws; the capacity
        // fits the snapshot at the default 0.75 load factor, e.g. 3 entries gives 4.
        this.timesMap = new HashMap<>((int)(probeContext.getProbeData().size() / 0.75));
        for (ProbeData pd : probeContext.getProbeData()) {
            this.timesMap.put(pd.getName(), pd.getTimes());
        }
    }

    public void checkLoopAccess() {
        // With checkStep 3, the 1st and 2nd calls only count, and the 3rd checks with round 2
        // (message "rounding 2") before round becomes 3.
        if (++checkStepIndex == checkStep) {
            checkStepIndex = 0;
            doCheckLoopAccess(true);
        }
        round ++;
    }

    private void doCheckLoopAccess(boolean checkImmediately) {
        for (ProbeData pd : probeContext.getProbeData()){
            String name = pd.getName();
            // The snapshot is never updated, so a probe that changed once is reported again at
            // every later check; names missing from the snapshot always count as changed.
            if (timesMap.containsKey(name) && timesMap.get(name).intValue() == pd.getTimes()) {
                continue;
            }
            ProbeItemConfig config = ProbeContext.getConfig(name);
            // The checkImmediately argument picks the items handled here: periodic steps pass
            // true, close passes false.
            if (config != null && !config.isAllowLoopAccess() && config.isCheckImmediately() == checkImmediately) {
                // WARN级别只记日志，不抛出
                if (config.getCheckLevel() != ProbeCheckLevel.WARN) {
                    // The flag is set before the action runs, so it stays set even if the action
                    // throws.
                    thrown = true;
                }

                String checkRoundMessage;
                if (checkImmediately) {
                    checkRoundMessage = "rounding " + round;
                } else {
                    checkRoundMessage = round + " rounded";
                }

                LimitExceededAction.getAction(config.getCheckLevel()).onLimitExceeded(
                        "Not allow access the resources of \"" + name + "\" in loop(" + checkRoundMessage + ").");
            }
        }
    }

    @Override
    public void close() {
        // Deferred items are checked at close only if no non-WARN violation was reported during
        // the loop.
        if (!thrown) {
            doCheckLoopAccess(false);
        }
    }
}

/*
 * Holds the global enabled switch and hands out either real Cost objects or one shared no-op Cost.
 */
package kd.sdk.kingscript.monitor.cost;

import kd.sdk.kingscript.monitor.stat.Stat;

final class CollectorHolder {

    /**
     * Plain static field, on by default; Collector.setEnabled changes it.
     */
    static boolean enabled = true;

    /**
     * Its close does nothing, so when disabled timings are neither logged nor passed to Stat.
     */
    private static final Cost dummyCost = new Cost("DUMMY", "DUMMY") {

        @Override
        public void close() {
        }
    };

    /**
     * create a cost collection
     */
    static Cost cost(String type, String name) {
        return enabled ? new Cost(type, name) : dummyCost;
    }

    static Cost cost(String type, String name, String scriptPath) {
        return enabled ? new Cost(type, name, scriptPath) : CollectorHolder.cost(type, name);
    }


    public static void log() {
        if (enabled) {
            Stat.log();
        }
    }
}

/*
 * Builds the timeout configurations named in a system property and preheats them. preheat reads a
 * comma-separated list of class names, instantiates each through its public no-argument
 * constructor, and calls preheat on every instance created. stop only sets a termination flag and
 * notifies the lock.
 */
package kd.sdk.kingscript.monitor.timeout.service;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

public class TimeoutConfigService {

    @ConfigurableItem(desc = "monitor timeout config 配置")
    public static final String TIMEOUT_CONFIG = "kingscript.monitor.timeout.config";

    @ConfigurableItem(desc = "monitor timeout config  interval配置(ms)")
    public static final String INTERVAL = "kingscript.monitor.timeout.config.interval";

    private static long ts_interval = 60000;

    private static final Logger logger = Logs.getLogger();

    private static final Object lock = new Object();

    private static volatile boolean terminal = false;

    private static List<TimeoutConfig> timeoutConfigs;

    private static List<TimeoutConfig> createTimeoutConfigs() {
        List<TimeoutConfig> list = new ArrayList<>();
        // Names are split on commas and trimmed, and blank entries are skipped. A class that fails
        // to load or construct, or is not a TimeoutConfig, is logged and left out, so the list may
        // be empty.
        String timeoutConfigs = System.getProperty(TIMEOUT_CONFIG, "kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache");
        if (timeoutConfigs != null) {
            for (String s : timeoutConfigs.split(",")) {
                s = s.trim();
                if (s.isEmpty()) {
                    continue;
                }
                try {
                    @SuppressWarnings("all")
                    Class<?> cls = Class.forName(s);
                    list.add((TimeoutConfig) cls.newInstance());
                } catch (Exception e) {
                    logger.warn("Create monitor timeout config failed: " + s + ", cause by" + e.getMessage(), e);
                }
            }
        }
        logger.info("Create monitor timeout configs: " + list);
        return list;
    }

    public static void preheat() {
        // The list is rebuilt on each call, so every preheat works on fresh instances.
        TimeoutConfigService.timeoutConfigs = createTimeoutConfigs();
        for (TimeoutConfig timeoutConfig : timeoutConfigs) {
            // A failing preheat is logged and does not stop the remaining configurations.
            try {
                timeoutConfig.preheat();
            } catch (Exception e) {
                logger.error(timeoutConfig + " timeout config error: " + e.getMessage(), e);
            }
        }
    }

    public static void stop() {
        logger.info("Stop monitor timeout config service...");
        terminal = true;
        synchronized (lock) {
            lock.notify();
        }
    }
}

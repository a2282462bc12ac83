/*
 * Runs a background daemon thread that, each interval, fetches the collected statistics once and
 * passes them to every configured Reporter. Reporters are built by reflection from a fixed class
 * name plus a comma-separated system property. start builds them and launches the thread, and stop
 * flushes one last report and wakes the thread so it ends. All state is static, and the lock
 * object is used both to wait between reports and to signal shutdown.
 */
package kd.sdk.kingscript.monitor.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.CostData;
import kd.sdk.kingscript.monitor.stat.Stat;

import org.slf4j.Logger;

public final class ReportService {

    @ConfigurableItem(desc = "monitor reporter配置")
    public static final String REPORTERS = "kingscript.monitor.reporters";

    @ConfigurableItem(desc = "monitor report interval配置(ms)")
    public static final String INTERVAL = "kingscript.monitor.report.interval";

    /**
     * Defaults to 30 s and is replaced at start by the system property when that parses as a long.
     */
    private static long ts_interval = 30000L;

    private static final Logger logger = Logs.getLogger();

    private static final Object lock = new Object();

    /**
     * Volatile so that stop's write is seen by the worker thread.
     */
    private static volatile boolean terminal = false;

    private static List<Reporter> reportList;

    private static List<Reporter> createReporters() {
        List<Reporter> list = new ArrayList<>();
        addReportClass(list, "kd.bos.kingscript.console.monitor.KingScriptExecDBReport");
        String reporters = System.getProperty(REPORTERS);
        if (reporters != null) {
            // Example: "a.B, c.D" gives two entries. The trim in addReportClass removes the space,
            // and empty pieces are skipped.
            for (String s : reporters.split(",")) {
                addReportClass(list, s);
            }
        }
        logger.info("Create monitor reporters: " + list);
        return list;
    }

    private static void addReportClass(List<Reporter> list, String s) {
        s = s.trim();
        if (!s.isEmpty()) {
            try {
                Class<?> cls = Class.forName(s);
                // Needs an accessible no-argument constructor. A failure is logged and that class
                // is skipped.
                list.add((Reporter)cls.newInstance());
            } catch (Exception e) {
                logger.warn("Create monitor reporter failed: " + s + ", cause by" + e.getMessage(), e);
            }
        }
    }

    public static void start() {
        terminal = false;
        reportList = createReporters();
        // With no reporters, no thread is started and the interval is not read.
        if (!reportList.isEmpty()) {
            try {
                ts_interval = Long.parseLong(System.getProperty(INTERVAL, String.valueOf(ts_interval)));
            } catch (NumberFormatException e) {
                logger.warn(
                    "kingscript.monitor.report.interval config is not a long value: " + System.getProperty(INTERVAL));
            }
            Thread thread = new Thread(() -> {
                synchronized (lock) {
                    while (!terminal) {
                        try {
                            // wait releases the lock while sleeping, which lets stop's notify wake
                            // the thread early.
                            lock.wait(ts_interval);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Checked again because a notify from stop ends the wait, and no report
                        // should follow it.
                        if (!terminal) {
                            report();
                        }
                    }
                }
            });
            thread.setDaemon(true);
            thread.setName("KingScript-Monitor-Report");
            thread.start();
        }
    }

    private static void report() {
        Map<String, Map<String, Map<String, CostData>>> values = Stat.consumeForReport();
        // A failing reporter is logged and does not stop the others.
        for (Reporter reporter : reportList) {
            try {
                reporter.reportDetail(values);
            } catch (Exception e) {
                logger.error(reporter + " report error: " + e.getMessage(), e);
            }
        }
    }

    public static void stop() {
        // Reports on the calling thread before signalling, so data gathered since the last tick is
        // still sent.
        report();
        logger.info("Stop monitor reporter service...");
        terminal = true;
        synchronized (lock) {
            lock.notify();
        }
    }
}

/*
 * Collects script cost records and keeps running statistics of them. Callers hand each Cost to
 * stat, which queues it under lock and wakes a daemon thread. That thread drains the queue into
 * two maps keyed by account, then cost type, then script path, keeping only engine_eval costs.
 * consumeTempMap is emptied by each consumeForReport call, while totalMap keeps growing until
 * clear and feeds the per-type summary that log writes. warnCost works apart from the queue: it
 * logs a warning with a stack trace when one cost reaches a threshold re-read from a system
 * property.
 */
package kd.sdk.kingscript.monitor.stat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Cost;
import kd.sdk.kingscript.monitor.cost.CostData;
import kd.sdk.kingscript.monitor.cost.EngineCostType;

import org.slf4j.Logger;

public final class Stat {

    /**
     * The threshold of exceeded cost warning in milliseconds, default: 30s
     */
    @ConfigurableItem(desc = "统计耗费警告阈值")
    public static String KINGSCRIPT_COST_EXCEED = "kingscript.stat.cost.exceed";

    /**
     * Warning threshold in milliseconds; only the aggregation thread updates it, once per pass of
     * its loop.
     */
    private static long exceedCostTS = 30000;

    private static void refreshExceedCost() {
        try {
            // A missing property keeps the current value as the default, and a non-numeric value
            // is ignored, so the last good threshold stays.
            exceedCostTS = Long.parseLong(System.getProperty(KINGSCRIPT_COST_EXCEED, String.valueOf(exceedCostTS)));
        } catch (NumberFormatException ignored) {
        }
    }

    private static final Logger logger = Logs.getLogger();

    /**
     * Lifetime totals in the account, type, script path layout; emptied only by clear.
     */
    private static final Map<String, Map<String, Map<String, CostData>>> totalMap = new ConcurrentHashMap<>();

    /**
     * Same layout as totalMap, but emptied by each consumeForReport, so a report sees only costs
     * aggregated since the previous one.
     */
    private static final Map<String, Map<String, Map<String, CostData>>> consumeTempMap = new ConcurrentHashMap<>();

    private static final Object lock = new Object();

    /**
     * Costs not yet aggregated; guarded by lock, which is also the monitor for the wait and notify
     * between stat and the aggregation thread.
     */
    private static final List<Cost> tempList = new LinkedList<>();

    static {
        // start a thread for aggregating process.
        Thread thread = new Thread(() -> {
            // The threshold is refreshed once per pass, so a new property value takes effect only
            // after the thread next wakes for a cost.
            while (true) {
                refreshExceedCost();
                synchronized (lock) {
                    try {
                        // wait cost to coming (costs that came while not waiting are already queued).
                        if (tempList.isEmpty()) {
                            // Checking isEmpty before waiting means a notify sent while the thread
                            // was aggregating is not lost.
                            lock.wait();
                        }
                        // Runs while holding lock, so callers of stat block until the whole batch
                        // is folded into both maps.
                        aggregate();
                    } catch (InterruptedException e) {
                        // Interrupting the thread ends aggregation for good; costs still queued
                        // stay in tempList.
                        return;
                    }
                }
            }
        });
        // Daemon, so this endless loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.setName("KingScript-Monitor-Stat");
        thread.start();
    }

    /**
     * Holding lock keeps this from interleaving with an aggregation pass, which also runs under
     * lock.
     */
    public static void clear() {
        synchronized (lock) {
            totalMap.clear();
            consumeTempMap.clear();
            tempList.clear();
        }
    }

    /**
     * Logs the per-type totals, then asks the global cache to log its own state.
     */
    public static void log() {
        logger.info(StatFormatter.format(getTotalStatAggregated(), "log stat"));
        GlobalCache.get().log();
    }

    public static void warnCost(Cost cost) {
        if (cost.getCost() >= exceedCostTS) {
            String msg = "[" + cost.getType() + "] " + cost.getName() + " cost exceeded warning: " + cost.getCost() + "ms (>=" + exceedCostTS + ")";
            // The exception is never thrown; it only carries the caller's stack into the log.
            // Example: with threshold 30000, a cost of 30000 ms warns and one of 29999 ms does
            // not.
            Exception e = new Exception(msg);
            logger.warn(msg, e);
        }
    }

    public static void stat(Cost cost) {
        synchronized (lock) {
            tempList.add(cost);
            // Adding and notifying under lock means the cost cannot slip in between the thread's
            // isEmpty check and its wait.
            lock.notify();
        }
    }

    public static Map<String, Map<String, Map<String, CostData>>> consumeForReport() {
        Map<String, Map<String, Map<String, CostData>>> map;
        // Locking consumeTempMap excludes aggregate2Map, which locks the same map, so no cost
        // lands between the copy and the clear. After the clear, new inner maps are created, so
        // the returned maps are not changed by later aggregation.
        synchronized (consumeTempMap) {
            map = new HashMap<>(consumeTempMap);
            consumeTempMap.clear();
        }
        return map;
    }

    public static Map<String, CostData> getTotalStatAggregated() {
        // TreeMap orders the result by type name. Since aggregate2Map stores only engine_eval
        // costs, the result has at most one entry, merging that type across all accounts and
        // script paths.
        Map<String, CostData> map = new TreeMap<>();
        synchronized (totalMap) {
            for (Map<String, Map<String, CostData>> typeOfCostData : totalMap.values()) {
                for (Map.Entry<String, Map<String, CostData>> typeOfCostDataEntry : typeOfCostData.entrySet()) {
                    String type = typeOfCostDataEntry.getKey();
                    Map<String, CostData> scriptPathOfCostData = typeOfCostDataEntry.getValue();
                    for (Map.Entry<String, CostData> item : scriptPathOfCostData.entrySet()) {
                        CostData cd = map.get(type);
                        if (cd == null) {
                            cd = new CostData(type);
                            map.put(type, cd);
                        }
                        cd.aggregate(item.getValue());
                    }
                }
            }
        }
        return map;
    }

    /**
     * Both maps receive the same batch before the queue is cleared; the caller already holds lock.
     */
    private static void aggregate() {
        aggregate2Map(tempList, consumeTempMap);
        aggregate2Map(tempList, totalMap);
        tempList.clear();
    }

    @SuppressWarnings("Duplicates")
    private static void aggregate2Map(List<Cost> costList,
                                      Map<String, Map<String, Map<String, CostData>>> accountCostDatas) {
        // Each target map is locked while it is updated, so readers that lock the same map see a
        // batch either wholly applied or not at all.
        synchronized (accountCostDatas) {
            for (Cost cost : costList) {
                if (!cost.getType().equals(EngineCostType.engine_eval.name())) {
                    continue;
                }
                // computeIfAbsent creates any missing level; the CostData made with the cost's
                // type then accumulates every matching cost for that account and path.
                Map<String, Map<String, CostData>> typeCostDatas = accountCostDatas.computeIfAbsent(cost.getAccountId(), k -> new HashMap<>());
                Map<String, CostData> scriptPathCostDatas = typeCostDatas.computeIfAbsent(cost.getType(), k -> new HashMap<>());
                CostData cd = scriptPathCostDatas.computeIfAbsent(cost.getScriptPath(), k -> new CostData(cost.getType()));
                cd.aggregate(cost);
            }
        }
    }

}

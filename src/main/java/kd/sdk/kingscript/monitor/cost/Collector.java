/*
 * Static entry point for cost collection that delegates to CollectorHolder, where the shared
 * enabled flag lives.
 */
package kd.sdk.kingscript.monitor.cost;

import kd.sdk.kingscript.config.ConfigurableItem;

public interface Collector {

    /**
     * 启用/禁用耗费统计收集器
     *
     * @param enabled 启用状态
     */
    @ConfigurableItem(desc = "启用耗费采集")
    static void setEnabled(boolean enabled) {
        CollectorHolder.enabled = enabled;
    }

    static boolean isEnabled() {
        return CollectorHolder.enabled;
    }

    /**
     * create a cost collection
     */
    static Cost cost(String type, String name) {
        return CollectorHolder.cost(type, name);
    }

    /**
     * When collection is disabled this falls back to the shared dummy cost and the script path is
     * dropped.
     */
    static Cost cost(String type, String name, String scriptPath) {
        return CollectorHolder.cost(type, name, scriptPath);
    }

    /**
     * <p>手动触发日志</p>
     * <p>主动调用 Collector.log()，输出上次日志后的耗时实例以及综合统计情况</p>
     * <p>适用于短期调用后终止的应用进程，或需自定义触发时机的情况</p>
     */
    static void log() {
        // Does nothing while collection is disabled.
        CollectorHolder.log();
    }
}

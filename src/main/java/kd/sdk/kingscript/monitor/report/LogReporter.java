/*
 * Reporter that writes monitoring statistics to the log as JSON, one info line per inner map.
 */
package kd.sdk.kingscript.monitor.report;

import java.util.Map;

import kd.sdk.kingscript.monitor.cost.CostData;
import kd.sdk.kingscript.monitor.stat.StatFormatter;
import kd.sdk.kingscript.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogReporter implements Reporter {
    private static final Logger logger = LoggerFactory.getLogger(LogReporter.class);

    @Override
    public void report(Map<String, Map<String, CostData>> values) {
        logger.info(JsonUtil.toJSONString( StatFormatter.convert(values)));
    }

    @Override
    public void reportDetail(Map<String, Map<String, Map<String, CostData>>> values) {
        // Only the inner maps are logged and the outer keys are dropped, so an outer map with
        // three entries gives three lines.
        values.values().forEach(this::report);
    }
}

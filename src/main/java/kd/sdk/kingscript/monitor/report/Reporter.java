package kd.sdk.kingscript.monitor.report;

import java.util.Map;

import kd.sdk.kingscript.monitor.cost.CostData;

/**
 * 报表输出接口
 */
public interface Reporter {

    /**
     * 行缓存报告方法
     *
     * @param values
     */
    void report(Map<String, Map<String, CostData>> values);

    /**
     * 采集点输出接口
     *
     * @param values
     */
    void reportDetail(Map<String, Map<String, Map<String, CostData>>> values);
}

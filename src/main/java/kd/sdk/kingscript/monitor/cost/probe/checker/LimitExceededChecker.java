package kd.sdk.kingscript.monitor.cost.probe.checker;

import kd.sdk.kingscript.exception.LimitExceededException;
import kd.sdk.kingscript.monitor.cost.probe.config.ProbeItemConfig;
import kd.sdk.kingscript.monitor.cost.probe.data.ProbeData;

/**
 * 超限检测器
 */
public interface LimitExceededChecker<T extends ProbeData, C extends ProbeItemConfig> {
    
    /**
     * 检测是否超限
     * 
     * @param item 响应的探针
     * @param config 探针配置参数
     * @throws LimitExceededException 当检测失败时抛出该异常
     */
    void check(T item, C config) throws LimitExceededException;
}

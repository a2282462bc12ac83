/*
 * Probe config that adds a call-count limit and optional custom validator settings to the common
 * fields. It always hands out the shared default checker, which reads both.
 */
package kd.sdk.kingscript.monitor.cost.probe.config;

import java.util.Map;

import kd.sdk.kingscript.monitor.cost.probe.checker.DefaultLimitExceededChecker;
import kd.sdk.kingscript.monitor.cost.probe.checker.LimitExceededChecker;

/**
 * 默认探针配置
 */
public class DefaultProbeItemConfig extends ProbeItemConfig {

    public static final String CONFIG_ITEM_MAX_TIMES = "maxTimes";

    private static final String CONFIG_ITEM_CUSTOM_SECURITY_CONTROLLER = "customSecurityController";

    /**
     * Stays 0 until set, and the checker treats 0 as no limit.
     */
    private int maxTimes;
    
    private Map<String, Object> customSecurityController;

    public int getMaxTimes() {
        return maxTimes;
    }
    
    public Map<String, Object> getCustomSecurityController(){
    	return customSecurityController;
    }
    

    @Override
    public LimitExceededChecker getChecker() {
        return DefaultLimitExceededChecker.INSTANCE;
    }
 
    @Override
    public void setupFrom(Map<String, Object> configMap) {
        // A missing key leaves the earlier value in place.
        Object maxTimes = configMap.get(CONFIG_ITEM_MAX_TIMES);
        if (maxTimes != null) {
            // Numbers are truncated, so 5.9 becomes 5. Other values are parsed from their text,
            // and non-numeric text throws NumberFormatException.
            if (maxTimes instanceof Number) {
                this.maxTimes = ((Number)maxTimes).intValue();
            } else {
                this.maxTimes = Integer.parseInt(String.valueOf(maxTimes));
            }
        }
        Object customSecurityTemp = configMap.get(CONFIG_ITEM_CUSTOM_SECURITY_CONTROLLER);
        if (customSecurityTemp != null) {
            // Must be a Map at runtime; any other type throws ClassCastException here.
            this.customSecurityController = (Map<String, Object>)customSecurityTemp;
        }
    }

}

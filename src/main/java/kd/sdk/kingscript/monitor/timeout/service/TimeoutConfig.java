/*
 * Pluggable timeout configuration that TimeoutConfigService instantiates by class name and
 * preheats.
 */
package kd.sdk.kingscript.monitor.timeout.service;

public interface TimeoutConfig {

    /**
     * 预加载
     */
    void preheat();

}

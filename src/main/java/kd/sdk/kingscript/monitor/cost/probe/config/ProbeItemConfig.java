/*
 * Base for per-probe settings. initialize reads the shared options from a config map and then
 * passes the same map to the subclass's setupFrom, and getChecker names the checker that applies
 * them.
 */
package kd.sdk.kingscript.monitor.cost.probe.config;

import java.util.Map;

import kd.sdk.kingscript.monitor.cost.probe.ProbeConfig;
import kd.sdk.kingscript.monitor.cost.probe.checker.LimitExceededChecker;

/**
 * 探针配置
 */
public abstract class ProbeItemConfig {
	/**
	 * ERROR unless the map names a valid level, so by default the action throws.
	 */
	private ProbeCheckLevel checkLevel = ProbeCheckLevel.ERROR;
	private boolean allowLoopAccess = true;
	private boolean checkImmediately;

    /**
     * 获取检测器
     * @return
     */
    public abstract LimitExceededChecker getChecker();
	
	public boolean isAllowLoopAccess(){
		return allowLoopAccess;
	}
	
	public boolean isCheckImmediately(){
		return checkImmediately;
	}

	public ProbeCheckLevel getCheckLevel() {
		return checkLevel;
	}
    
	public final void initialize(Map<String, Object> configMap){
		// Any value whose text is not "true", ignoring case (such as "yes"), becomes false. A
		// missing key keeps the current value.
		this.allowLoopAccess = Boolean.valueOf(String.valueOf(configMap.getOrDefault(ProbeConfig.CONFIG_ITEM_ALLOW_LOOP_ACCESS, allowLoopAccess)));
		this.checkImmediately = Boolean.valueOf(String.valueOf(configMap.getOrDefault(ProbeConfig.CONFIG_ITEM_CHECK_IMMEDIATELY, this.checkImmediately)));
		String level = (String)configMap.get(ProbeConfig.CONFIG_ITEM_CHECK_LEVEL);
		if(level != null){
			try{
				// Case-insensitive, so "warn" works. An unknown name keeps the previous level.
				this.checkLevel = ProbeCheckLevel.valueOf(level.toUpperCase());
			}catch (IllegalArgumentException e){
				// ignore
			}
		}
		// Runs last so the subclass sees the common fields already set.
		setupFrom(configMap);
	}
	
	/**
	 * 从配置信息初始化配置项
	 * @param configMap 配置信息映射
	 */
	abstract public void setupFrom(Map<String, Object> configMap);
}

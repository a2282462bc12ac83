/*
 * Picks the reaction to an exceeded probe limit: WARN maps to a shared logging action, and every
 * other level maps to a shared throwing action.
 */
package kd.sdk.kingscript.monitor.cost.probe.action;

import kd.sdk.kingscript.monitor.cost.probe.config.ProbeCheckLevel;

/**
 * 当脚本超过探针限制时进行使用者自定义操作
 */
public interface LimitExceededAction {
    void onLimitExceeded(String msg);
    
    static LimitExceededAction getAction(ProbeCheckLevel checkLevel){
        if(checkLevel == ProbeCheckLevel.WARN){
            return LogWarnAction.INSTANCE;
        }
        // Reached for ERROR and also for a null level.
        return ThrowExceptionAction.INSTANCE;
    }
}

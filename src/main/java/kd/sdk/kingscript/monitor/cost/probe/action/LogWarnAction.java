/*
 * Singleton limit action that only writes the message as a warning through the logger inherited
 * from Loggable, so the script keeps running.
 */
package kd.sdk.kingscript.monitor.cost.probe.action;

import kd.sdk.kingscript.log.Loggable;

/**
 * 超限时记录日志
 */
public class LogWarnAction implements LimitExceededAction, Loggable {

    public static final LogWarnAction INSTANCE = new LogWarnAction();

    private LogWarnAction(){}

    @Override
    public void onLimitExceeded(String msg) {
        logger.warn(msg);
    }

}

/*
 * Singleton limit action that stops the caller by throwing LimitExceededException with the
 * message, so unlike the warning action, control never returns normally.
 */
package kd.sdk.kingscript.monitor.cost.probe.action;

import kd.sdk.kingscript.exception.LimitExceededException;
import kd.sdk.kingscript.log.Loggable;

/**
 * 超限时抛出异常
 */
public class ThrowExceptionAction implements LimitExceededAction, Loggable {

    public static final ThrowExceptionAction INSTANCE = new ThrowExceptionAction();

    private ThrowExceptionAction(){}

    @Override
    public void onLimitExceeded(String msg) {
        throw new LimitExceededException(msg);
    }

}

/*
 * No-op level interrupter: its void methods do nothing, the boolean queries return false and the
 * time queries return 0. TimeoutService returns it when the configured implementation cannot be
 * built, and in that case does not register it for polling.
 */
package kd.sdk.kingscript.monitor.timeout.service;

public class DefaultLevelTimeoutInterrupter implements LevelTimeoutInterrupter {
    @Override
    public void startTiming(String name, String scriptPath) {

    }

    @Override
    public void endTiming() {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean isStartTiming() {
        return false;
    }

    @Override
    public long remainTimeMillis() {
        return 0L;
    }

    @Override
    public long getTimeout() {
        return 0L;
    }

    @Override
    public boolean isDestroyed() {
        return false;
    }

    @Override
    public void run() {

    }
}

/*
 * Waits on a monitor in slices of at most step milliseconds, checking a completion condition
 * before the first slice and after each one, until it holds or the timeout is used up. When the
 * timeout runs out, the second variant throws ScriptTimeoutException instead of returning. The
 * lock on waitObject is held throughout except inside wait, so a notify on that object ends the
 * current slice early.
 */
package kd.sdk.kingscript.debug.client;

import java.util.function.Supplier;

import kd.sdk.kingscript.exception.ScriptTimeoutException;

/**
 * 分阶段计时，按一定的周期进行判断是否执行完毕<br>
 *
 */
public final class SteppedTiming {
    /**
     * 阻塞等待，每隔step时间查看breakWait一次。timeout和breakWait等待任一完成，则判定等待结束<br>
     *
     * @param timeout     超时时间
     * @param step        查看breakWait的间隔
     * @param waitObject  用来阻塞的对象
     * @param breakWait   中途是否完成，是一个可调用的Supplier<Boolean>，返回true代表等待可以结束
     */
    public static void wait(long timeout, long step, Object waitObject,
                            Supplier<Boolean> breakWait) throws InterruptedException {
        synchronized (waitObject) {
            if (breakWait.get()) {
                return;
            }
            do {
                long wait;
                // Example: timeout 500 with step 200 gives slices of 200, 200 and 100 ms. A
                // starting timeout of 0 makes a single wait(0), which has no time limit.
                if (timeout < step) {
                    wait = timeout;
                    timeout = 0;
                } else {
                    wait = step;
                    timeout -= step;
                }
                // 阻塞等待该值被设定为true
                waitObject.wait(wait);

                if (breakWait.get()) {
                    return;
                }
            } while (timeout != 0);
        }
    }

    public static void waitWithTimeoutException(long timeout, long step,
                                                Object waitObject,
                                                Supplier<Boolean> breakWait,
                                                String timeoutMessage) throws InterruptedException, ScriptTimeoutException {
        synchronized (waitObject) {
            if (breakWait.get()) {
                return;
            }
            final long originalTimeout = timeout;
            do {
                long wait;
                if (timeout < step) {
                    wait = timeout;
                    timeout = 0;
                } else {
                    wait = step;
                    timeout -= step;
                }
                // 阻塞等待该值被设定为true
                waitObject.wait(wait);

                if (breakWait.get()) {
                    return;
                }

            } while (timeout != 0);
            // Reached only when every slice ended with the condition still false; with timeout 500
            // the message ends in "(>500ms)".
            throw new ScriptTimeoutException(timeoutMessage + "(>" + originalTimeout + "ms)");
        }
    }

}

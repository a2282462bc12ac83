/*
 * Prints the milliseconds elapsed between successive longTime calls to standard output.
 */
package kd.sdk.kingscript.util;

/**
 * 打印距上次调用（或创建）以来经过的毫秒数
 */
public class UseTime {

    private long ts = System.currentTimeMillis();

    public void longTime(String tag) {
        long now = System.currentTimeMillis();
        long used = now - ts;
        ts = now;

        // The tag is printed directly before the number, so tag "load:" after 15 ms prints
        // load:15.
        System.out.println(tag + used);
    }
}

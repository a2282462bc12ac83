/*
 * String constants naming the probe items. The private constructor stops the class from being
 * instantiated.
 */
package kd.sdk.kingscript.monitor.cost.probe.config;

public final class ProbeItemNames {
    private ProbeItemNames(){}

    public static final String DB = "db";
    public static final String REDIS = "redis";
    public static final String DLOCK = "dlock";
    public static final String HTTP = "http";
    public static final String RPC = "rpc";
    public static final String THREAD_POOL = "threadpool";
}

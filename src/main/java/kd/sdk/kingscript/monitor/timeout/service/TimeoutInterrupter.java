package kd.sdk.kingscript.monitor.timeout.service;

import org.graalvm.polyglot.Context;

/**
 * 超时中断器
 *
 */
public interface TimeoutInterrupter extends Runnable {

    /**
     * The new interrupter is registered with the polling service at once and stays polled until
     * destroyed.
     */
    static TimeoutInterrupter create(String engineName, Context context) {
        return TimeoutService.create(engineName, context);
    }

    /**
     * 开启计时
     * @param scriptName 脚本名称
     * @param timeout 超时毫秒
     */
    void startTiming(String scriptName, long timeout);

    /**
     * 结束计时
     */
    void endTiming();

    /**
     * 响应超时后的信号，进一步处理超时后续问题
     */
    void onTimeout();


    /**
     * 销毁资源
     */
    void destroy();

    /**
     * 是否开启timeout检测
     */
    boolean isStartTiming();

    /**
     * 剩余执行时间
     * @return 如果为负，说明超时
     */
    long remainTimeMillis();


    /**
     * 超时时间
     * @return 配置的timeout超时时间
     */
    long getTimeout();

    /**
     * 是否已销毁
     */
    boolean isDestroyed();
}

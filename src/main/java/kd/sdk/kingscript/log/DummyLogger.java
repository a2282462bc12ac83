/*
 * A shared singleton logger that drops every message by inheriting slf4j's no-op logger.
 */
package kd.sdk.kingscript.log;

import org.slf4j.helpers.NOPLogger;

/**
 * 不输出任何内容的日志(关闭引擎内部日志时使用)
 */
public final class DummyLogger extends NOPLogger {

    public static final DummyLogger INSTANCE = new DummyLogger();

    private DummyLogger() {
    }
}

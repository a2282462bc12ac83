/*
 * Hands out SLF4J loggers, or a DummyLogger instead when engine logging is disabled. The flag is
 * read at each getLogger call, so loggers obtained earlier keep their kind after it changes.
 */
package kd.sdk.kingscript.log;

import kd.sdk.kingscript.config.ConfigurableItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Logs {
    /**
     * Not final; SLF4JOutputStream reads it when each stream is constructed.
     */
    public static String KINGSCRIPT_LOG_NAME = "KingScript";
    private static boolean enabled = true;

    @ConfigurableItem(desc = "开启引擎内部日志")
    public static void setEngineLogEnabled(boolean enabled) {
        Logs.enabled = enabled;
    }

    public static boolean isEngineLogEnabled() {
        return enabled;
    }

    public static Logger getLogger() {
        return doGetLogger(KINGSCRIPT_LOG_NAME);
    }

    public static Logger getLogger(Class<?> clsName) {
        return doGetLogger(clsName.getName());
    }

    public static Logger getLogger(String name) {
        return doGetLogger(name);
    }

    private static Logger doGetLogger(String name) {
        return enabled ? LoggerFactory.getLogger(name) : DummyLogger.INSTANCE;
    }

}

/*
 * Plug-in point, selected through the config item below, that captures a thread's context as
 * string pairs and reapplies it on another thread.
 */
package kd.sdk.kingscript.debug;

import java.util.Map;

import kd.sdk.kingscript.config.ConfigurableItem;

public interface DebugThreadLocalRestorer {

    @ConfigurableItem(desc = "线程上下文恢复器设置")
    String CONFIG_DEBUG_THREAD_LOCAL_RESTORER = "kingscript.debug.ThreadLocalRestorer";

    Map<String, String> get();

    void set(Map<String, String> env);

    default void remove() {
    }

}

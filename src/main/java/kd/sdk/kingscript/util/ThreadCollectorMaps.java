/*
 * Stores named values in a Map kept inside the current thread's ThreadCollector. Writes do nothing
 * and reads return null when no collector is bound, so callers work with or without one.
 */
package kd.sdk.kingscript.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个基于线程的Map收集器存取工具类
 * 
 */
public final class ThreadCollectorMaps {

    public static final String KEY_HOST_LANGUAGE_SERVICE = "HostLanguageService";
    public static final String KEY_HOST_CONTEXT = "HostContext";

    /**
     * 存在基于线程的收集器时，把值写入收集器的Map
     * 
     * @param key
     *            要设置的key
     * @param value
     *            要设置的值
     */
    public static void setIfHasThreadCollector(String key, Object value) {
        ThreadCollector<Map<String, Object>> tc = ThreadCollector.get();
        if (tc != null) {
            Map<String, Object> map = tc.getValue();
            // The map is created on the first write, so a collector that has never been written to
            // holds null.
            if (map == null) {
                map = new HashMap<>();
                tc.setValue(map);
            }
            map.put(key, value);
        }
    }

    /**
     * 如果存在线程对应的收集器，则获取对应key的值，否则返回null
     * 
     * @param key
     *            要获取的key
     * @return 对应key的值
     */
    @SuppressWarnings("unchecked")
    public static <T> T getIfHasThreadCollector(String key) {
        ThreadCollector<Map<String, Object>> tc = ThreadCollector.get();
        if (tc != null) {
            Map<String, Object> map = tc.getValue();
            if (map != null) {
                return (T) map.get(key);
            }
        }
        // Also reached when a collector exists but nothing has been written yet; a bound map with
        // no entry for the key returns null from map.get.
        return null;
    }
}

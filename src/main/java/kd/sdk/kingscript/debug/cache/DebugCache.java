/*
 * Holds debug-session objects in one process-wide Guava cache keyed by string. Entries expire
 * after DebugConfig's timeout without access, and the cache is capped at 8192 entries. A value
 * leaving the cache for any cause, including explicit removal or overwrite, is cleared through
 * DebugCacheable and logged.
 */
package kd.sdk.kingscript.debug.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.TimeUnit;

import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;

/**
 * Caches active debug objects; removed entries that are {@link DebugCacheable} get cleared.
 */
public final class DebugCache {

    private static final LoadingCache<String, Object> cache = CacheBuilder.newBuilder()
            .concurrencyLevel(8)
            .expireAfterAccess(DebugConfig.getTimeout(), TimeUnit.MILLISECONDS)
            .initialCapacity(16)
            .maximumSize(8 * 1024)
            .recordStats()
            .removalListener(new RemovalListener<String, Object>() {

                @Override
                public void onRemoval(RemovalNotification<String, Object> notification) {
                    Object obj = notification.getValue();
                    try {
                        // clearDebug runs before the log line, and the finally makes sure the
                        // removal is logged even if clearDebug throws.
                        if (obj instanceof DebugCacheable) {
                            ((DebugCacheable) obj).clearDebug();
                        }
                    } finally {
                        Logs.getLogger().info("[DebugCache] " + notification.getKey() + " was removed, cause is " + notification.getCause() + ".");
                    }
                }
            })
            .build(new CacheLoader<String, Object>() {

                @Override
                public Object load(String key) throws ScriptException {
                    // Never reached by the methods below: they go through asMap, which reads
                    // without loading.
                    return null;
                }
            });

    /**
     * Unchecked cast: a wrong T fails with ClassCastException where the caller uses the result.
     * Absent or expired keys give null.
     */
    public static <T> T get(String key) {
        return (T) cache.asMap().get(key);
    }
    
    /**
     * Replacing an existing key fires the removal listener for the old value, so a DebugCacheable
     * previous value gets clearDebug.
     */
    public static void set(String key, Object sessionCarrier) {
        cache.asMap().put(key, sessionCarrier);
    }

    public static void remove(String key) {
        cache.asMap().remove(key);
    }

}

/*
 * Resources whose debug state DebugCache clears when their entry leaves the cache.
 */
package kd.sdk.kingscript.debug.cache;

/**
 * 可以被缓存管理者清理的调试资源对象
 */
@FunctionalInterface
public interface DebugCacheable {

    void clearDebug();

}

/*
 * Per-thread cache of ScriptInfo keyed by class name: create() opens a scope for the calling
 * thread, get() returns the innermost open scope, and close() ends it.
 */
package kd.sdk.kingscript.lib.store.cache;

import kd.sdk.kingscript.lib.ScriptInfo;

@Deprecated
public interface ThreadStoreCache extends AutoCloseable {


    /**
     * 创建对象
     */
    static ThreadStoreCache create() {
        return new ThreadStoreCacheImpl();
    }

    /**
     * 获取对象
     */
    static ThreadStoreCache get() {
        return ThreadStoreCacheImpl.get();

    }

    @Override
    void close();

    ScriptInfo get(String clsName);

    void set(String clsName, ScriptInfo scriptInfo);

    void remove(String clsName);
}

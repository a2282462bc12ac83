/*
 * Keeps a per-thread chain of cache scopes linked through parent. Each new instance becomes the
 * thread's current scope and reuses its parent's map, so nested scopes share entries, and closing
 * a scope makes its parent current again.
 */
package kd.sdk.kingscript.lib.store.cache;

import com.oracle.truffle.js.runtime.util.LRUCache;

import java.util.Collections;
import java.util.Map;

import kd.sdk.kingscript.lib.ScriptInfo;

@Deprecated
class ThreadStoreCacheImpl implements ThreadStoreCache {

    private final static ThreadLocal<ThreadStoreCacheImpl> th = new ThreadLocal<>();

    private final ThreadStoreCacheImpl parent;

    private final Map<String, ScriptInfo> cache;

    /**
     * Only a root scope creates a map, a synchronized LRU map capped at 4096 entries; nested
     * scopes hold the same map object.
     */
    ThreadStoreCacheImpl() {
        this.parent = th.get();
        th.set(this);
        // 如果多线程的问题出现, 需要复制cache对象而不是共享对象
        if (parent != null)
            this.cache = parent.cache;
        else
            this.cache = Collections.synchronizedMap(new LRUCache<>(4096));
    }

    @Override
    public void close() {
        // Closing a root clears the thread-local, so get() returns null until create() runs again.
        if (parent == null)
            th.remove();
        else
            th.set(parent);
    }

    @Override
    public ScriptInfo get(String clsName) {
        return cache.get(clsName);
    }

    @Override
    public void set(String clsName, ScriptInfo scriptInfo) {
        cache.put(clsName, scriptInfo);
    }

    @Override
    public void remove(String clsName) {
        cache.remove(clsName);
    }

    /**
     * Null when no scope is open on the calling thread.
     */
    static ThreadStoreCacheImpl get() {
        return th.get();
    }
}

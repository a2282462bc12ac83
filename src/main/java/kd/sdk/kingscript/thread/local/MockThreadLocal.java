/*
 * Thread-local storage kept in one concurrent map keyed by Thread. This lets the values of every
 * thread be listed and cleared from any thread.
 */
package kd.sdk.kingscript.thread.local;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 可清理ThreadLocal<T>
 * <p>
 * 可以轻松清理所有现有线程的ThreadLocal值
 *
 * @param <T> 值类型
 */
public final class MockThreadLocal<T> {

    //for clearDieThread and clearAll
    private Map<Thread, T> allValueMap = new ConcurrentHashMap<>();

    public T get() {
        return allValueMap.get(Thread.currentThread());
    }

    public void set(T value) {
        // Null is stored as removal because ConcurrentHashMap rejects null values; get then
        // returns null, the same as for a thread that never set a value.
        if (value == null) {
            remove();
        } else {
            allValueMap.put(Thread.currentThread(), value);
        }
    }

    public void remove() {
        allValueMap.remove(Thread.currentThread());
    }

    /**
     * 清理已退出线程的值
     */
    public void clearDieThread() {
        // Iterates over a snapshot of the keys while removing from the map.
        for (Thread t : new ArrayList<>(allValueMap.keySet())) {
            if (!t.isAlive()) {
                allValueMap.remove(t);
            }
        }
    }

    /**
     * 清理ALL线程的值
     */
    public void clearAll() {
        for (Thread t : new ArrayList<>(allValueMap.keySet())) {
            allValueMap.remove(t);
        }
    }
}

/*
 * A ThreadLocal that records which threads called set, so that another thread can later clear
 * their values. remove(Thread) reaches into the target thread's ThreadLocalMap by reflection on
 * the JDK-private ThreadLocal.getMap and ThreadLocalMap.remove, and both Method objects are cached
 * statically. clearDieThread and clearAll walk the recorded threads.
 */
package kd.sdk.kingscript.thread.local;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadLocalEx<T> extends ThreadLocal<T> {

    //for clearDieThread and clearAll
    private Map<Thread, Boolean> allValueMap = new ConcurrentHashMap<>();

    @Override
    public void set(T value) {
        super.set(value);
        allValueMap.put(Thread.currentThread(), Boolean.TRUE);
    }

    @Override
    public void remove() {
        super.remove();
        allValueMap.remove(Thread.currentThread());
    }

    /**
     * Any failure, including a refused setAccessible, is rethrown as RuntimeException after the
     * thread has already been dropped from the record.
     */
    public void remove(Thread t) {
        try {
            allValueMap.remove(t);
            Object threadLocalMap = invokeGetMethod(t);
            invokeRemoveMethod(threadLocalMap);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 清理已退出线程的值
     */
    public void clearDieThread() {
        for (Thread t : new ArrayList<>(allValueMap.keySet())) {
            if (!t.isAlive()) {
                remove(t);
            }
        }
    }

    /**
     * 清理ALL线程的值
     */
    public void clearAll() {
        for (Thread t : new ArrayList<>(allValueMap.keySet())) {
            remove(t);
        }
    }

    //for invoke ThreadLocal.getMap
    private static volatile Method getMapMethod;
    private static volatile Method removeMethod;

    private Object invokeGetMethod(Thread t) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Double-checked lazy lookup; the volatile field lets other threads see the Method only
        // after it is made accessible.
        if (getMapMethod == null) {
            synchronized (this) {
                if (getMapMethod == null) {
                    Method getMapMethodLocal = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);
                    getMapMethodLocal.setAccessible(true);
                    getMapMethod = getMapMethodLocal;
                }
            }
        }
        return getMapMethod.invoke(this, t);
    }

    private void invokeRemoveMethod(Object threadLocalMap) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // A null map means the thread holds no thread-locals, so there is nothing to remove.
        if (threadLocalMap != null) {
            if (removeMethod == null) {
                synchronized (this) {
                    if (removeMethod == null) {
                        // The method is looked up on the map's runtime class because
                        // ThreadLocalMap is a private nested class that cannot be named here.
                        Method removeMethodLocal = threadLocalMap.getClass().getDeclaredMethod("remove", ThreadLocal.class);
                        removeMethodLocal.setAccessible(true);
                        removeMethod = removeMethodLocal;
                    }
                }
            }
            removeMethod.invoke(threadLocalMap, this);
        }
    }
}

/*
 * Holds one value per thread: create() binds a fresh collector to the current thread, code further
 * down the call stack finds it with get(), and close() unbinds it.
 */
package kd.sdk.kingscript.util;

/**
 * 基于线程的收集器
 * 
 */
public final class ThreadCollector<T> implements AutoCloseable {

    /**
     * The raw type lets one ThreadLocal serve every T, so get() casts without a check.
     */
    private static ThreadLocal<ThreadCollector> th = new ThreadLocal<>();

    private T value;

    /**
     * 创建一个收集器并绑定到当前线程上
     * 
     * @return 构建好的收集器
     */
    public static <T> ThreadCollector<T> create() {
        ThreadCollector<T> cc = new ThreadCollector<>();
        // Replaces any collector already bound to this thread, which is not restored on close.
        th.set(cc);
        return cc;
    }

    /**
     * 从当前线程中获取收集器
     * 
     * @return 得到的收集器，没有则返回null
     */
    @SuppressWarnings("unchecked")
    public static <T> ThreadCollector<T> get() {
        return th.get();
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public void close() {
        // Unbinds whatever collector the thread holds at that moment, even if it is not this one.
        th.remove();
    }
}

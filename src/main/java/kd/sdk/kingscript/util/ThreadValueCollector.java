/*
 * Binds a value holder to the current thread and restores the previously bound holder on close, so
 * nested setup/close pairs work like a stack.
 */
package kd.sdk.kingscript.util;

/**
 * 基于线程的值收集器。
 * <p>
 * 创建时绑定到当前线程，关闭时恢复之前绑定的收集器。
 *
 */
public final class ThreadValueCollector implements AutoCloseable {
	private static ThreadLocal<ThreadValueCollector> th = new ThreadLocal<>();
	/**
	 * Field initializers run before the constructor body, so this reads the holder that was bound
	 * before th.set(this).
	 */
	private ThreadValueCollector parent = th.get();
	private Object value;

	public static ThreadValueCollector setup() {
		return new ThreadValueCollector();
	}

	public static ThreadValueCollector get() {
		return th.get();
	}

	private ThreadValueCollector() {
		th.set(this);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public void close() {
		// Pairs should be closed in reverse order; closing out of order reinstates a holder that
		// may already be closed.
		if (parent == null) {
			th.remove();
		} else {
			th.set(parent);
		}
	}
}

/*
 * While open on the current thread, signals that ScriptBindingImpl.clear may also drop const and
 * global key marks; meant for try-with-resources.
 */
package kd.sdk.kingscript.engine.bindings;

public final class ClearConstContext implements AutoCloseable {
	private static final ThreadLocal<ClearConstContext> th = new ThreadLocal<>();

	public static ClearConstContext setup() {
		return new ClearConstContext();
	}

	public static boolean canClear() {
		return th.get() != null;
	}

	private ClearConstContext() {
		th.set(this);
	}

	@Override
	public void close() {
		th.remove();
	}
}

/*
 * Bridges script classes that extend Java types with Truffle's host adapters. A per-thread hook,
 * installed by hookOnConstructor and cleared by closing the handle it returns, lets
 * callJavaConstructor pass arguments to whatever callback the current thread set.
 * callScriptConstructor copies "super$" members into the script overrides and then runs the script
 * constructor. invokeMember, readMember and writeMember fetch the overrides Value that Truffle
 * keeps for an adapter's class loader through a reflectively opened package-private method, and
 * report any lookup failure as UnknownIdentifierException.
 */
package kd.sdk.kingscript.engine.inherit;

import com.oracle.truffle.api.interop.UnknownIdentifierException;

import kd.sdk.kingscript.exception.ScriptException;

import org.graalvm.polyglot.Value;

@SuppressWarnings("unused")
public class ScriptExtendJava {
	public static final String CONSTRUCTOR = "constructor";
	@SuppressWarnings("ThreadLocalUsage")
	private static final ThreadLocal<Call> hookOnDefineInheritClass = new ThreadLocal<>();

	public static CallClosable hookOnConstructor(Call callable) {
		hookOnDefineInheritClass.set(callable);
		// Closing the returned handle removes the thread-local, so a later call on the same thread
		// does not find a stale hook; it suits try-with-resources.
		return hookOnDefineInheritClass::remove;
	}

	public static void callJavaConstructor(Object... args) {
		final Call callable = hookOnDefineInheritClass.get();
		// With no hook installed on this thread the call does nothing.
		if (callable != null) {
			callable.call(args);
		}
	}

	private static final String SUPER_PREFIX = "super$";
	private static final int SUPER_PREFIX_LENGTH = SUPER_PREFIX.length();

	public static final String CALL_SCRIPT_CONSTRUCTOR = "callScriptConstructor";

	public static void callScriptConstructor(Value overrides, Object superObject, Object... args) {
		Value superObjectValue = Value.asValue(superObject);
		// Each "super$x" key becomes "x" on the overrides only when the script does not already
		// define x; for example super$toString is copied as toString only if overrides lacks
		// toString.
		for (String sp : superObjectValue.getMemberKeys()) {
			if (sp.startsWith(SUPER_PREFIX)) {
				final String p = sp.substring(SUPER_PREFIX_LENGTH);
				if (!overrides.hasMember(p)) {
					overrides.putMember(p, superObjectValue.getMember(sp));
				}
			}
		}
		// "super" is always overwritten, and the constructor runs after the copying so it sees the
		// inherited members; it must exist and be executable.
		overrides.putMember("super", superObjectValue.getMember("super"));
		overrides.getMember(CONSTRUCTOR).executeVoid(args);
	}

	/**
	 * HostAdapterServices.getClassOverrides(ClassLoader) (package-private class in Truffle)
	 */
	private static final java.lang.reflect.Method getClassOverrides;

	static {
		try {
			getClassOverrides = Class.forName("com.oracle.truffle.host.adapters.HostAdapterServices")
					.getMethod("getClassOverrides", ClassLoader.class);
			getClassOverrides.setAccessible(true);
		} catch (ReflectiveOperationException e) {
			// If the Truffle method cannot be found, class initialization fails.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Value getClassOverrides(ClassLoader adapterClassLoader) throws ReflectiveOperationException {
		return (Value) getClassOverrides.invoke(null, adapterClassLoader);
	}

	public interface Call {
		void call(Object... args);
	}

	public interface CallClosable extends AutoCloseable {
		@Override
		void close();
	}

	/**
	 * Executes the named member of the adapter's class overrides.
	 */
	public static Object invokeMember(
			Object javaAdapter,
			String name,
			Object[] args)
			throws UnknownIdentifierException {
		final Value classOverrides;
		try {
			classOverrides = getClassOverrides(javaAdapter.getClass().getClassLoader());
			// A missing member is reported the same way as a failed lookup.
			if (!classOverrides.hasMember(name)) {
				throw UnknownIdentifierException.create(name);
			}
		} catch (UnknownIdentifierException e) {
			// Rethrown as is so the catch-all below does not replace it.
			throw e;
		} catch (Throwable e) {
			throw UnknownIdentifierException.create(name);
		}
		// Execution is outside the try, so exceptions from the script member propagate unchanged
		// instead of becoming UnknownIdentifierException.
		return classOverrides.getMember(name).execute(args);
	}

	/**
	 * Reads the named member of the adapter's class overrides.
	 */
	public static Object readMember(
			Object javaAdapter,
			String name)
			throws UnknownIdentifierException {
		if (javaAdapter instanceof Exception) {
			// An exception passed in as the adapter is wrapped and thrown instead of being looked
			// up.
			throw ScriptException.wrap((Exception) javaAdapter);
		}
		final Value classOverrides;
		try {
			classOverrides = getClassOverrides(javaAdapter.getClass().getClassLoader());
			if (!classOverrides.hasMember(name)) {
				throw UnknownIdentifierException.create(name);
			}
		} catch (UnknownIdentifierException e) {
			throw e;
		} catch (Throwable e) {
			throw UnknownIdentifierException.create(name);
		}
		return classOverrides.getMember(name);
	}

	/**
	 * Writes the named member of the adapter's class overrides.
	 */
	public static void writeMember(
			Object javaAdapter,
			String name,
			Object value)
			throws UnknownIdentifierException {
		final Value classOverrides;
		try {
			classOverrides = getClassOverrides(javaAdapter.getClass().getClassLoader());
			if (!classOverrides.hasMember(name)) {
				throw UnknownIdentifierException.create(name);
			}
		} catch (UnknownIdentifierException e) {
			throw e;
		} catch (Throwable e) {
			throw UnknownIdentifierException.create(name);
		}
		classOverrides.putMember(name, value);
	}
}

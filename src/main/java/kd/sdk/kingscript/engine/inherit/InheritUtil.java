/*
 * Recognises Truffle host adapter classes and calls into them by reflecting into Truffle and JDK
 * internals. isAdapterClass compares the type of a class's loader with Truffle's generated adapter
 * loader class, which is resolved once when this class loads. isCallExtendConstructor inspects the
 * first bound argument of a method handle. invokeScriptMember sends a call on a host object that
 * wraps an adapter to the script object stored in the adapter's "this" field.
 */
package kd.sdk.kingscript.engine.inherit;

import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;
import java.util.Optional;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.Types;

import org.graalvm.polyglot.Value;

public final class InheritUtil {
	public static final String adapterClassNameSuffix = "$$Adapter";

	private static final Class<?> clsGeneratedClassLoader;

	static {
		try {
			clsGeneratedClassLoader = Class.forName("com.oracle.truffle.host.HostAdapterClassLoader$GeneratedClassLoader");
		} catch (ClassNotFoundException e) {
			// A missing Truffle class makes class initialization fail, so any later use of
			// InheritUtil fails too.
			throw new RuntimeException(e);
		}
	}

	public static boolean isAdapterClass(Class<?> cls) {
		return cls.getClassLoader().getClass() == clsGeneratedClassLoader;
	}

	public static boolean isCallExtendConstructor(MethodHandle methodHandle) {
		try {
			// Reads bound argument 0 through a non-public "arg" method on the handle's superclass;
			// any reflective failure is rethrown through ScriptException.asRuntime.
			Method arg = methodHandle.getClass().getSuperclass().getDeclaredMethod("arg", int.class);
			arg.setAccessible(true);
			Object value = arg.invoke(methodHandle, 0);
			// True only when that argument is a direct constructor handle whose text ends with
			// "$$Adapter".
			if (!value.getClass().getName().equals("java.lang.invoke.DirectMethodHandle$Constructor") ||
					!value.toString().endsWith(adapterClassNameSuffix)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			throw ScriptException.asRuntime(e);
		}
	}

	public static Optional<Object> invokeScriptMember(Object receiver, String functionName, Object[] callArguments)
			throws UnknownIdentifierException, UnsupportedMessageException {
		if (receiver != null && receiver.getClass().getName().equals("com.oracle.truffle.host.HostObject")) {
			Object adapterObject = Types.js2java(receiver);
			if (adapterObject.getClass().getName().endsWith(adapterClassNameSuffix)) {
				try {
					// The "this" field is read reflectively and cast to Value, so the call goes to
					// the script object rather than to the Java adapter.
					Object scriptThis = adapterObject.getClass().getDeclaredField("this").get(adapterObject);
					Value value = (Value) scriptThis;
					Object callReturn = Types.js2java(value.invokeMember(functionName, callArguments));
					return Optional.of(callReturn);
				} catch (NoSuchFieldException | IllegalAccessException ex) {
					throw UnknownIdentifierException.create(functionName);
				}
			}
		}
		// An empty result means the receiver is not a host object wrapping an adapter, and the
		// caller must handle the call some other way.
		return Optional.empty();
	}
}

/*
 * Reads the java.lang.reflect.Method held by a Truffle host method descriptor through a private
 * field that is looked up once when the class loads.
 */
package kd.sdk.kingscript.mixture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import kd.sdk.kingscript.exception.ScriptException;

public final class HostObjectMethodUtil {

    private static final Field reflectionMethod;

    static {
        try {
            Class<?> desc = Class.forName("com.oracle.truffle.host.HostMethodDesc$SingleMethod$MethodMHImpl");
            reflectionMethod = desc.getDeclaredField("reflectionMethod");
            // Access is opened once here so each later get avoids the access check; any lookup
            // failure is wrapped and thrown from the static initializer, so the class cannot
            // initialise.
            reflectionMethod.setAccessible(true);
        } catch (Exception e) {
            throw ScriptException.wrap(e);
        }
    }

    public static Method getJavaMethod(Object hostMethodDesc) {
        try {
            return (Method) reflectionMethod.get(hostMethodDesc);
        } catch (IllegalAccessException e) {
            throw ScriptException.wrap(e);
        }
    }
}

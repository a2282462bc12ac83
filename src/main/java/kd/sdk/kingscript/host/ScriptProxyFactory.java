/*
 * Builds a JDK dynamic proxy over a PluginScriptProxy that implements every interface of the
 * plugin object's Java class, using the current thread's context class loader.
 */
package kd.sdk.kingscript.host;

import java.lang.reflect.Proxy;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;

public final class ScriptProxyFactory {

    public static <T> T createPluginProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        PluginScriptProxy proxy = new PluginScriptProxy(scriptPath, autoDebugEngineCreator);
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), proxy.getInterfaces(), proxy);
    }

}

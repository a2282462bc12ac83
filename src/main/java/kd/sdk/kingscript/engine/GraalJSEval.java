/*
 * Evaluates a polyglot Source on a GraalJSScriptEngine after doing the same bindings and stream
 * setup that the engine does inside its private methods. The static block looks up the three
 * private members once by reflection and makes them accessible, so each eval only invokes them.
 * eval gets the engine's bindings for the ScriptContext, points the polyglot context's output and
 * error streams at that ScriptContext, imports its global bindings, and then evaluates the source.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.lang.reflect.Method;

import javax.script.ScriptContext;

import kd.sdk.kingscript.exception.ScriptException;

import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * 在GraalJSScriptEngine上执行Source并返回polyglot Value：
 * 与GraalJSScriptEngine的私有eval(Source, ScriptContext)相同，先导入ScriptContext的全局绑定、把输出/错误流指向ScriptContext的writer
 */
public final class GraalJSEval {

    private static final Method getOrCreateGraalJSBindings;
    private static final Method updateDelegatingIOStreams;
    private static final Method importGlobalBindings;

    static {
        // If any of these members cannot be found, class initialization fails, and every later use
        // of GraalJSEval fails with it.
        try {
            getOrCreateGraalJSBindings = GraalJSScriptEngine.class.getDeclaredMethod("getOrCreateGraalJSBindings", ScriptContext.class);
            getOrCreateGraalJSBindings.setAccessible(true);
            updateDelegatingIOStreams = GraalJSScriptEngine.class.getDeclaredMethod("updateDelegatingIOStreams", org.graalvm.polyglot.Context.class, ScriptContext.class);
            updateDelegatingIOStreams.setAccessible(true);
            importGlobalBindings = Class.forName("com.oracle.truffle.js.scriptengine.GraalJSBindings").getDeclaredMethod("importGlobalBindings", ScriptContext.class);
            importGlobalBindings.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ScriptException(e);
        }
    }

    private GraalJSEval() {
    }

    public static Value eval(GraalJSScriptEngine scriptEngine, Source source, ScriptContext scriptContext) {
        try {
            Object bindings = getOrCreateGraalJSBindings.invoke(scriptEngine, scriptContext);
            // updateDelegatingIOStreams is static, which is why the target is null.
            updateDelegatingIOStreams.invoke(null, scriptEngine.getPolyglotContext(), scriptContext);
            importGlobalBindings.invoke(bindings, scriptContext);
        } catch (ReflectiveOperationException e) {
            throw ScriptException.wrap(e);
        }
        // Evaluation runs outside the try, so script errors reach the caller as the polyglot
        // context throws them and are not wrapped in ScriptException.
        return scriptEngine.getPolyglotContext().eval(source);
    }
}

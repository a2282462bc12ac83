/*
 * Serves as the invocation handler behind JDK proxies whose calls go to members of a script
 * object. With init set, construction gets an engine from the creator, evaluates the script
 * between enter and leave, and caches the mixture from the subclass's getMixture. invoke wraps
 * each call in level timing and a timeout checker. call answers hashCode and toString and brackets
 * the work with enter and leave, and doCall executes the named member. A method tagged with the
 * engine resource closes the engine once it returns.
 */
package kd.sdk.kingscript.mixture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.host.InterfacesCache;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;
import kd.sdk.kingscript.monitor.timeout.service.LevelTimeoutInterrupter;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.lifecycle.ReleaseResourceUtil;

import org.slf4j.Logger;

public abstract class MixtureProxy implements InvocationHandler {

    /**
     * 表示使用脚本引擎
     * */
    public static final String RESOURCE_NAME_KINGSCRIPTENGINE = "KingScriptEngine";
    protected static final Logger logger = Logs.getLogger();

    /**
     * closeEngine sets this to null, which isEngineClosed relies on; invoke and call test for null
     * before using it.
     */
    protected KingScriptEngine engine;
    protected ScriptValue mixture;
    protected final String scriptPath;
    private final Function<String, KingScriptEngine> autoDebugEngineCreator;

    protected MixtureProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        this(scriptPath, autoDebugEngineCreator, true);
    }

    protected MixtureProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator, boolean init) {
        this.scriptPath = scriptPath;
        this.autoDebugEngineCreator = autoDebugEngineCreator;

        // With init false, no engine is created here, and engine and mixture stay null for the
        // subclass to set.
        if (init) {
            try {
                this.engine = autoDebugEngineCreator.apply(scriptPath);
                this.engine.enter();
                try {
                    if (this.engine.isDebuggable()) {
                        this.engine.evalPath(scriptPath);
                    } else {
                        this.engine.evalLib(scriptPath);
                    }
                    this.mixture = getMixture();
                    this.onInitialized();
                } finally {
                    // leave runs even when evaluation fails, so the enter is balanced before the
                    // catch closes the engine.
                    this.engine.leave();
                }
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                closeEngine();
                throw ScriptException.asRuntime(e);
            }
        }
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public Function<String, KingScriptEngine> getAutoDebugEngineCreator() {
        return autoDebugEngineCreator;
    }

    protected void initialize(KingScriptEngine engine) {
    }

    protected void onInitialized() {
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        AutoCloseable timing = null;
        if (null != engine) {
            KingScriptEngineImpl engineImpl = engine.unwrap(KingScriptEngineImpl.class);
            if (null != engineImpl) {
                LevelTimeoutInterrupter timeoutInterrupter = engineImpl.getLevelControlTimeoutInterrupter();
                // Timing starts only if none is running, so nested calls are timed by the
                // outermost one. timing then holds endTiming for try-with-resources to run, and a
                // null timing is skipped.
                if (timeoutInterrupter != null && !timeoutInterrupter.isStartTiming()) {
                    timeoutInterrupter.startTiming("invoke."+method.getName(), scriptPath);
                    timing = timeoutInterrupter::endTiming;
                }
            }
        }
        try (AutoCloseable c = timing) {
            // An existing checker means an outer call set one up, so it is only checked; otherwise
            // a Java-call checker is created and closed around this call.
            TimeoutChecker existingTC = TimeoutChecker.get();
            if (null != existingTC) {
                existingTC.check();
                return call(method.getName(), args);
            } else {
                try (TimeoutChecker tc = TimeoutChecker.setupJavaCall()) {
                    return call(method.getName(), args);
                }
            }
        } catch (Throwable e) {
            throw ScriptException.asRuntime(e);
        } finally {
            // After the call, a method whose release resources include KingScriptEngine closes the
            // engine, so later calls on this proxy find engine null.
            if (null != engine && ReleaseResourceUtil.getResources(method).contains(RESOURCE_NAME_KINGSCRIPTENGINE)) {
                closeEngine();
            }
        }
    }

    protected Object call(String name, Object[] args) throws Throwable {
        if (logger.isInfoEnabled()) {
            logger.info(
                    engine + "[" + scriptPath + "]" +
                            "call: " + name +
                            " " + (args == null ? "[]" : Arrays.toString(args)));
        }
        if (engine != null) {
            engine.enter();
        }
        try {
            switch (name) {
                // With no arguments, hashCode and toString answer from the script value itself;
                // other arities fall through to doCall.
                case "hashCode":
                    // Object#hashCode() 为与jvm一致
                    if (args == null || args.length == 0) {
                        return mixture.hashCode();
                    }
                    break;
                case "toString":
                    // Object#toString() 为与jvm一致
                    if (args == null || args.length == 0) {
                        return mixture.toString();
                    }
                    break;
                default:
                    break;
            }
            return doCall(name, args);
        } catch (Throwable e) {
            logger.error("MixtureProxy call " + name + " error.", e);
            throw e;
        } finally {
            if (engine != null) {
                engine.leave();
            }
        }
    }

    protected Object doCall(String name, Object[] args) throws Throwable {
        ScriptValue member = mixture.getMember(name);
        ScriptValue ret = member.execute(args);
        // A null result maps to Java null; any other result is converted with asJavaObject.
        return ret == null ? null : ret.asJavaObject();
    }

    protected final void closeEngine() {
        if (engine != null) {
            engine.close();
            // Clearing the field makes a repeated close a no-op and marks the proxy closed.
            engine = null;
        }
    }

    protected boolean isEngineClosed() {
        return engine == null;
    }

    abstract protected ScriptValue getMixture();

    Class<?>[] getInterfaces() {
        return InterfacesCache.getAllInterfaces(mixture.asJavaObject().getClass());
    }

    boolean isTypeOf(Class<?> typeCls) {
        Object obj = this.mixture.asJavaObject();
        return typeCls.isAssignableFrom(obj.getClass());
    }

    public final ScriptValue getCachedMixture() {
        return mixture;
    }
}

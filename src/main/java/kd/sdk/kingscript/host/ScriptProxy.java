/*
 * InvocationHandler that backs a Java interface proxy with an object built by a script. The
 * constructor creates an engine from the given creator, evaluates the script inside enter and
 * leave, and asks the subclass for the host object; any failure closes the engine and is rethrown.
 * invoke wraps each interface call in timeout timing and checking, then delegates to call, which
 * forwards the method name and arguments to the host object's member of that name. After the call,
 * the engine is closed when the method lists the KingScriptEngine resource. engine becomes null
 * once closed, and the other methods test for that.
 */
package kd.sdk.kingscript.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;
import kd.sdk.kingscript.monitor.timeout.service.LevelTimeoutInterrupter;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.lifecycle.ReleaseResourceUtil;

import org.slf4j.Logger;

/**
 * JS代理类
 */
public abstract class ScriptProxy implements InvocationHandler {
    public static final String RESOURCE_NAME_KINGSCRIPTENGINE = "KingScriptEngine";

    protected static final Logger logger = Logs.getLogger();
    protected KingScriptEngine engine;
    protected ScriptValue hostObject;
    protected final String scriptPath;
    private final Function<String, KingScriptEngine> autoDebugEngineCreator;

    protected ScriptProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        this.scriptPath = scriptPath;
        this.autoDebugEngineCreator = autoDebugEngineCreator;
        try {
            engine = autoDebugEngineCreator.apply(scriptPath);
            engine.enter();
            try {
                // A debuggable engine evaluates the script through evalPath, any other through
                // evalLib.
                if (engine.isDebuggable()) {
                    engine.evalPath(scriptPath);
                } else {
                    engine.evalLib(scriptPath);
                }
                // The host object is fetched and onInitialized runs while the engine is still
                // entered.
                hostObject = getHostObject();
                onInitialized();
            } finally {
                engine.leave();
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            // closeEngine skips a null engine, so a creator that threw is handled too.
            closeEngine();
            throw ScriptException.asRuntime(e);
        }
    }

    protected void initialize(KingScriptEngine engine) {
    }

    /**
     * 获取脚本的对象，子类必须实现此方法来获取相应的对象，脚本中相应的对象的名称也是由子类来初始化的
     */
    protected abstract ScriptValue getHostObject();

    protected void onInitialized() {
    }

    /**
     * 在超时监控下调用脚本对象的同名方法
     *
     * @param proxy
     * @param method
     * @param args
     */
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        AutoCloseable closer = null;
        // 仅由最外层调用开始计时，避免嵌套调用重复计时
        if (engine != null) {
            KingScriptEngineImpl engineImpl = engine.unwrap(KingScriptEngineImpl.class);
            if (engineImpl != null) {
                LevelTimeoutInterrupter timeoutInterrupter = engineImpl.getLevelControlTimeoutInterrupter();
                if (timeoutInterrupter != null && !timeoutInterrupter.isStartTiming()) {
                    timeoutInterrupter.startTiming("invoke." + method.getName(), scriptPath);
                    // A null closer is allowed by try-with-resources and closes nothing; a nested
                    // call sees timing already started, keeps null, and leaves endTiming to the
                    // outer call.
                    closer = timeoutInterrupter::endTiming;
                }
            }
        }
        try (AutoCloseable ignore = closer) {
            TimeoutChecker timeoutChecker = TimeoutChecker.get();
            // An existing checker on this thread is checked before the call; otherwise
            // setupJavaCall installs one that is closed when the call returns.
            if (timeoutChecker != null) {
                timeoutChecker.check();
                return call(method.getName(), args);
            } else {
                try (TimeoutChecker timeoutCheck = TimeoutChecker.setupJavaCall()) {
                    return call(method.getName(), args);
                }
            }
        } catch (Throwable e) {
            // Every failure leaves invoke through ScriptException.asRuntime.
            throw ScriptException.asRuntime(e);
        } finally {
            if (engine != null) {
                // Runs after success or failure, so a method listing this resource always closes
                // the engine.
                if (ReleaseResourceUtil.getResources(method).contains(RESOURCE_NAME_KINGSCRIPTENGINE)) {
                    closeEngine();
                }
            }
        }
    }

    protected Object call(String name, Object[] args) throws Throwable {
        if (logger.isInfoEnabled()) {
            logger.info(engine + "[" + scriptPath + "]call: " + name
                    + " " + (args == null ? "[]" : Arrays.toString(args)));
        }

        if (engine != null) {
            engine.enter();
        }
        try {
            switch (name) {
                case "hashCode":
                    if (args == null || args.length == 0) {
                        // Without arguments, hashCode and toString are answered from the host
                        // value; with arguments they go to doCall.
                        return hostObject.hashCode();
                    }
                    break;
                case "toString":
                    if (args == null || args.length == 0) {
                        return hostObject.toString();
                    }
                    break;
            }

            return doCall(name, args);
        } catch (Throwable e) {
            logger.error(getClass().getSimpleName() + " call " + name + " error.", e);
            throw e;
        } finally {
            if (engine != null) {
                engine.leave();
            }
        }
    }

    protected Object doCall(String name, Object[] args) throws Throwable {
        // Looks the member up by the Java method name and executes it with the raw argument array;
        // a null result maps to null, anything else to its Java form.
        ScriptValue member = hostObject.getMember(name);
        ScriptValue ret = member.execute(args);
        return ret == null ? null : ret.asJavaObject();
    }

    protected final void closeEngine() {
        if (engine != null) {
            engine.close();
            // 方便外部检查引擎是否已被关闭
            engine = null;
        }
    }

    protected boolean isEngineClosed() {
        return engine == null;
    }

    Class<?>[] getInterfaces() {
        // The proxy thus implements the interfaces of the host object's Java class, as gathered by
        // InterfacesCache.
        Class<?> hcls = hostObject.asJavaObject().getClass();
        return InterfacesCache.getAllInterfaces(hcls);
    }

    boolean isTypeOf(Class<?> type) {
        Object obj = hostObject.asJavaObject();
        // True when the host object's Java class is type or a subtype of it.
        return type.isAssignableFrom(obj.getClass());
    }
}

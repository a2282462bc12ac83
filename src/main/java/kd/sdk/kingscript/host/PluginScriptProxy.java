/*
 * Script proxy whose host object is the member named plugin in the script's exports, with
 * plugin-specific call handling on top of ScriptProxy. Each call is logged at info level, leaving
 * out arguments of three listed event classes, and runs between engine.enter and engine.leave.
 * Calls to destroy, destory, onReturnOperation and pageRelease run the script method of that name
 * and then close the engine; once it is closed, they only return null. hashCode, toString and
 * getPluginName without arguments are answered here instead of being forwarded.
 */
package kd.sdk.kingscript.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.ScriptValue;

/**
 * 插件JS代理类
 */
public class PluginScriptProxy extends ScriptProxy {

    public static final String SCRIPT_PLUGIN_EXPORT_NAME = "plugin";
    /**
     * Exact class names whose argument objects are left out of call logging; filled by the static
     * block at the end.
     */
    private static List<String> blackClassNames;

    public PluginScriptProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        super(scriptPath, autoDebugEngineCreator);
    }

    @Override
    protected ScriptValue getHostObject() {
        try {
            // GraalJS取不存在的成员不抛异常(返回undefined)
            ScriptValue export = engine.getBindings().getExport();
            // Turns a missing member into an exception so the catch below reports it together with
            // the export's keys.
            if (!export.hasMember(SCRIPT_PLUGIN_EXPORT_NAME)) {
                throw new NoSuchFieldException("Unknown identifier: " + SCRIPT_PLUGIN_EXPORT_NAME);
            }
            return export.getMember(SCRIPT_PLUGIN_EXPORT_NAME);
        } catch (Throwable e) {
            // The message joins the cause, the script path and the export's member keys, e.g.
            // "Unknown identifier: plugin, <path> export memberKeys: [a, b]".
            String msg = e.getMessage() + ", " + scriptPath;
            try {
                Set<String> memberKeys = engine.getBindings().getExport().getMemberKeys();
                msg += " export memberKeys: " + memberKeys;
            } catch (Throwable e2) {
                // If listing the keys fails too, the export's string form is appended instead.
                msg += " export ScriptValue: " + engine.getBindings().getExport();
            }
            logger.error(msg);
            // The original throwable is kept as the cause.
            throw new ScriptException(msg, e);
        }
    }

    @Override
    protected Object call(String name, Object[] args) throws Throwable {
        if (logger.isInfoEnabled()) {
            Object[] loggableArgs = filterLoggableArguments(args);
            logger.info(engine + "[" + scriptPath + "]call: " + name
                    + " " + (args == null ? "[]" : Arrays.toString(loggableArgs)));
        }

        if (engine != null) {
            // engine is null once closed; calls then run without enter and leave.
            engine.enter();
        }

        try {
            switch (name) {
                case "hashCode":
                    if (args == null || args.length == 0) {
                        return hostObject.hashCode();
                    }
                    // With arguments, these names fall through to doCall and reach the script
                    // method of the same name.
                    break;
                case "toString":
                    if (args == null || args.length == 0) {
                        return hostObject.toString();
                    }
                    break;
                case "getPluginName":
                    if (args == null || args.length == 0) {
                        return getPluginName();
                    }
                    break;
                case "destroy":
                case "destory":
                case "onReturnOperation":
                    // The script method runs while the engine is still open; closeEngine then sets
                    // engine to null, so the finally block skips leave for this call.
                    if (!isEngineClosed()) {
                        doCall(name, args);
                        destroy();
                    }
                    return null;
                case "pageRelease":
                    if (!isEngineClosed()) {
                        doCall(name, args);
                        onPageRelease();
                    }
                    return null;
            }

            return doCall(name, args);
        } catch (Throwable e) {
            // Failures of registerListener, and any failure once the engine is closed, return
            // null; all other failures are logged and rethrown.
            if ("registerListener".equals(name)) {
                return null;
            } else if (engine == null) {
                return null;
            }
            logger.error(getClass().getSimpleName() + " call " + name + " error.", e);
            throw e;
        } finally {
            if (engine != null) {
                engine.leave();
            }
        }
    }

    private Object[] filterLoggableArguments(Object[] args) {
        if (args == null || args.length == 0) {
            return args;
        }
        List<Object> allowLoggerArgs = new ArrayList<>(args.length);
        for (Object arg : args) {
            // Null arguments are kept; matching is by exact class name, so subclasses of the
            // listed classes are still logged.
            if (arg == null || !blackClassNames.contains(arg.getClass().getName())) {
                allowLoggerArgs.add(arg);
            }
        }
        return allowLoggerArgs.toArray();
    }

    private void destroy() {
        closeEngine();
    }

    private void onPageRelease() {
        closeEngine();
    }

    private String getPluginName() {
        // Looks the host object up again and returns the class name of its Java form.
        return getHostObject().asJavaObject().getClass().getName();
    }

    static {
        blackClassNames = new ArrayList<>(3);
        blackClassNames.add("kd.bos.form.events.LoadCustomControlMetasArgs");
        blackClassNames.add("kd.bos.form.events.LoadWaterMarkInfoEventArgs");
        blackClassNames.add("kd.bos.form.events.PreOpenFormEventArgs");
    }

}

/*
 * Proxies a script plugin whose mixture is the __jm member of the script's exported plugin object.
 * After initialisation it passes the script path to an optional setPluginName member and hands the
 * engine to the object from __getPluginMixtureInterceptor. Its call logs arguments minus a few
 * event argument types and answers getPluginName from the script path. It closes the engine after
 * destroy, destory, onReturnOperation or pageRelease. It returns null instead of throwing for
 * registerListener failures or when the engine is null.
 */
package kd.sdk.kingscript.mixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.ScriptValue;

@Deprecated
public class PluginMixtureProxy extends MixtureProxy {
    public static final String SCRIPT_PLUGIN_EXPORT_NAME = "plugin";
    /**
     * Instances of these classes are left out of call logging; the match is by exact runtime class
     * name, so subclasses are still logged.
     */
    private static List<String> blackClassNames = new ArrayList<>(3);

    static {
        blackClassNames.add("kd.bos.form.events.LoadCustomControlMetasArgs");
        blackClassNames.add("kd.bos.form.events.LoadWaterMarkInfoEventArgs");
        blackClassNames.add("kd.bos.form.events.PreOpenFormEventArgs");
    }

    public PluginMixtureProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        // Passing init false means the constructor neither creates an engine nor evaluates the
        // script.
        super(scriptPath, autoDebugEngineCreator, false);
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();

        ScriptValue setPluginName = this.mixture.getMember("setPluginName");
        if (setPluginName != null) {
            setPluginName.execute(this.scriptPath);
        }

        this.mixture.getMember("__getPluginMixtureInterceptor").execute().getMember("setEngine").execute(this.engine);
    }

    @Override
    protected ScriptValue getMixture() {
        try {
            return this.engine.getBindings().getExport().getMember(SCRIPT_PLUGIN_EXPORT_NAME).getMember(MixtureConst.JAVA_MIXTURE_NAME);
        } catch (Throwable e) {
            // The message adds the script path and the export's member keys, or the export value
            // itself when the keys cannot be read.
            String msg = e.getMessage() + ", " + this.scriptPath;
            try {
                Set<String> memberKeys = this.engine.getBindings().getExport().getMemberKeys();
                msg += " export memberKeys: " + memberKeys;
            } catch (Throwable t) {
                msg += " export ScriptValue: " + this.engine.getBindings().getExport();
            }
            logger.error(msg);
            throw new ScriptException(msg, e);
        }
    }

    @Override
    protected Object call(String name, Object[] args) throws Throwable {
        if (logger.isInfoEnabled()) {
            Object[] loggableArgs = filterLoggableArguments(args);
            logger.info(
                    engine + "[" + scriptPath + "]" +
                            "call: " + name +
                            " " + (args == null ? "[]" : Arrays.toString(loggableArgs)));
        }
        if (engine != null) {
            engine.enter();
        }
        try {
            switch (name) {
                case "hashCode":
                    if (args == null || args.length == 0) {
                        return mixture.hashCode();
                    }
                    break;
                case "toString":
                    if (args == null || args.length == 0) {
                        return mixture.toString();
                    }
                    break;
                case "getPluginName":
                    if (args == null || args.length == 0) {
                        return getPluginName();
                    }
                    break;
                case "destroy":
                // Each of these ends the plugin: the script member runs first, then the engine
                // closes, and once it is closed further such calls return null without running
                // anything.
                case "destory":
                case "onReturnOperation":
                    if (!isEngineClosed()) {
                        doCall(name, args);
                        destroy();
                    }
                    return null;
                case "pageRelease":
                    // The script's pageRelease runs before the engine closes; after that this case
                    // only returns null.
                    if (!isEngineClosed()) {
                        doCall(name, args);
                        onPageRelease();
                    }
                    return null;
                default:
                    break;
            }
            return doCall(name, args);
        } catch (Throwable e) {
            // Errors are swallowed for registerListener, and for any call while the engine is
            // null, such as one arriving after destroy closed it; all others are logged and
            // rethrown.
            if ("registerListener".equals(name)) {
              return null;
            }
            if (engine == null) {
              return null;
            }
            logger.error("PluginMixtureProxy call " + name + " error.", e);
            throw e;
        } finally {
            if (engine != null) {
                engine.leave();
            }
        }

    }

    private Object[] filterLoggableArguments(Object[] args) {
        if (null == args || args.length == 0) {
            return args;
        }
        List<Object> allowLoggerArgs = new ArrayList<>(args.length);
        for (Object arg : args) {
            // Nulls are kept; for example, args of a PreOpenFormEventArgs instance and "x" are
            // logged as [x].
            if (arg != null && blackClassNames.contains(arg.getClass().getName())) {
                continue;
            }
            allowLoggerArgs.add(arg);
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
        return scriptPath;
    }
}

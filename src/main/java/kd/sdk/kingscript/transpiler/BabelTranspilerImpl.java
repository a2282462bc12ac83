/*
 * Hosts Babel inside a GraalJS script engine and runs TypeScript-to-JavaScript transforms with it.
 * Creation turns the options into Babel's script, a deduplicated list of preset and plugin
 * scripts, and two literal Babel.transform calls, one normal and one debug. It then evaluates
 * Babel and the preset and plugin scripts into the instance's own context. A copy made from a
 * prototype reuses those Sources and only repeats the evaluation. Every construction, transform
 * and teardown goes through TranspilerThreadActor.invoke. Each instance counts one reference on
 * the polyglot engine it was built on, and close() drops that reference.
 */
package kd.sdk.kingscript.transpiler;

import com.oracle.truffle.js.runtime.JSException;
import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.script.Bindings;
import javax.script.ScriptContext;

import kd.sdk.kingscript.engine.ContextBuilder;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.GraalJSEval;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptConst;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.engine.storage.LocalStorage;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.monitor.cost.Cost;
import kd.sdk.kingscript.monitor.cost.EngineCostType;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;
import kd.sdk.kingscript.transpiler.model.translator.Translator;
import kd.sdk.kingscript.transpiler.plugin.BabelPlugin;
import kd.sdk.kingscript.transpiler.plugin.BabelPluginContext;
import kd.sdk.kingscript.transpiler.preset.BabelPreset;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.slf4j.Logger;

final class BabelTranspilerImpl implements BabelTranspiler {

	private static final Logger logger = Logs.getLogger();
	/**
	 * Gives each instance a distinct name such as ScriptTranspiler-1 or ScriptTranspiler-2, used
	 * in logs and cost records.
	 */
	private static final AtomicInteger nameSeq = new AtomicInteger();
	/**
	 * Counts live transpilers per polyglot engine, so an engine replaced by clearEngineCache can
	 * be closed once its last transpiler closes.
	 */
	private static Map<Engine, AtomicInteger> refCountMap = new ConcurrentHashMap<>();
	/**
	 * The engine new transpilers attach to; volatile because clearEngineCache may replace it while
	 * constructors read it.
	 */
	private static volatile Engine sharedEngine;
	static {
		// Creates the first shared engine and its zero counter before any instance can be built.
		clearEngineCache();
	}

	private final String name;
	private GraalJSScriptEngine scriptEngine;
	private Context context;

	static void clearEngineCache() {
		sharedEngine = Engine.newBuilder()
				.allowExperimentalOptions(true)
				.build();
		// Registers a zero counter for the new engine under the same lock close() takes while
		// decrementing.
		synchronized (refCountMap) {
			refCountMap.put(sharedEngine, new AtomicInteger());
		}
	}

	/**
	 * Runs the whole setup inside the actor. The constructor creates the context, initConfig turns
	 * the options into Sources, and initSource evaluates them, all within one transpiler_init cost
	 * record and an IgnoreSecurityCheck scope.
	 */
	static BabelTranspiler create(ScriptOptions options) {
		return TranspilerThreadActor.invoke(() -> {
			BabelTranspilerImpl transpiler = new BabelTranspilerImpl();
			try (
					Cost cost = Collector.cost(EngineCostType.transpiler_init.name(), transpiler.name).logOnClose().warnOnClose();
					IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()
			) {
				transpiler.initConfig(options);
				transpiler.initSource();
				return transpiler;
			} catch (RuntimeException e) {
				// A failed setup closes the half-built instance, so its engine reference is
				// released before the exception propagates.
				transpiler.close();
				throw e;
			}
		});
	}

	/**
	 * Copies the prototype's configuration and Source objects instead of rebuilding them, then
	 * evaluates them again in the new instance's own context.
	 */
	static BabelTranspiler create(BabelTranspiler protoTranspiler) {
		return TranspilerThreadActor.invoke(() -> {
			BabelTranspilerImpl transpiler = new BabelTranspilerImpl();
			try (
					Cost cost = Collector.cost(EngineCostType.transpiler_init.name(), transpiler.name).logOnClose().warnOnClose();
					IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()
			) {
				// The cast requires the prototype to have been created by this class.
				BabelTranspilerImpl proto = (BabelTranspilerImpl) protoTranspiler;
				transpiler.optionsKey = proto.optionsKey;
				transpiler.supportEMS = proto.supportEMS;
				transpiler.babelSource = proto.babelSource;
				transpiler.transSource = proto.transSource;
				transpiler.debugTransSource = proto.debugTransSource;
				transpiler.presetAndPluginList.addAll(proto.presetAndPluginList);
				transpiler.logEnabled = proto.logEnabled;
				transpiler.initSource();
				return transpiler;
			} catch (RuntimeException e) {
				transpiler.close();
				throw e;
			}
		});
	}

	/**
	 * Called only from the create lambdas. It attaches a new GraalJS script engine and context to
	 * whichever shared engine is current, and counts that reference.
	 */
	private BabelTranspilerImpl() {
		this.name = "ScriptTranspiler-" + nameSeq.incrementAndGet();
		Context.Builder ctxBuilder = ContextBuilder.createTranspilerContextBuilder();
		// 只读一次：clearEngineCache可能同时替换共享引擎
		Engine engine = sharedEngine;
		this.scriptEngine = GraalJSScriptEngine.create(engine, ctxBuilder);
		this.context = scriptEngine.getPolyglotContext();
		// Scripts evaluated in this context see a LocalStorage instance as the global
		// localStorage.
		scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE).put("localStorage", new LocalStorage());
		// Paired with the decrement in close(). It uses the engine read above rather than reading
		// sharedEngine again, so the count lands on the engine actually used.
		refCountMap.get(engine).incrementAndGet();
	}

	/**
	 * Set once by close(). After that, trans refuses work, and any later close call skips the
	 * teardown.
	 */
	private AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Cache-key fragment built from the translation options and debug flag, with a trailing '#'.
	 */
	private String optionsKey;
	/**
	 * When false, Translator.transDefault runs on the input before Babel; when true, it runs on
	 * Babel's output.
	 */
	private boolean supportEMS;

	/**
	 * Immutable Sources that copies made from this instance share.
	 */
	private Source babelSource;
	private Source transSource;
	private Source debugTransSource;
	/**
	 * Preset and plugin scripts in first-seen order without duplicates; initSource evaluates them
	 * after Babel.
	 */
	private List<Source> presetAndPluginList = new ArrayList<>();
	private boolean logEnabled;
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Builds Sources only and does not touch the context. The two transform calls differ in which
	 * presets and plugins their mode admits.
	 */
	private void initConfig(ScriptOptions options) {
		logEnabled = options.isLogEnabled();
		if (logEnabled) {
			logger.info("init " + name);
		}
		try {
			babelSource = Source.newBuilder(KingScriptConst.javascript,
							BabelTranspilerImpl.class.getResource(TranspilerConst.asset_babel_min))
					.build();

			TranslationOptions transOptions = options.getTranslationOptions();
			// For example, ES6 with debug off and default flags gives ES6|01000, then the preset
			// list, '|', and the plugin list, stored with '#' appended.
			optionsKey = transOptions.optionsKey(options.getDebugOptions().isEnabled()) + '#';
			supportEMS = transOptions.getTargetVersion().isSupportEMS();

			List<BabelPreset> presets = transOptions.getPresets();
			// The set decides duplicates while the list keeps order, so a script shared by several
			// presets or plugins is evaluated once.
			Set<Source> presetsAndPlugins = new HashSet<>(4);
			StringBuilder normal_presetNames = new StringBuilder(32);
			StringBuilder debug_presetNames = new StringBuilder(32);
			// A quoted name joins the normal list for NORMAL or BOTH and the debug list for DEBUG
			// or BOTH. For example, A (NORMAL) and B (BOTH) give 'A','B' and 'B'.
			for (int i = 0, presetCount = presets.size(); i < presetCount; i++) {
				BabelPreset preset = presets.get(i);
				PluginAndPresetMode mode = preset.getMode();
				if (mode == PluginAndPresetMode.NORMAL || mode == PluginAndPresetMode.BOTH) {
					if (normal_presetNames.length() > 0) {
						normal_presetNames.append(',');
					}
					normal_presetNames.append('\'').append(preset.getName()).append('\'');
				}
				if (mode == PluginAndPresetMode.DEBUG || mode == PluginAndPresetMode.BOTH) {
					if (debug_presetNames.length() > 0) {
						debug_presetNames.append(',');
					}
					debug_presetNames.append('\'').append(preset.getName()).append('\'');
				}

				Source source = preset.getSource();
				// A script is loaded even when its mode excludes it from one of the lists.
				if (presetsAndPlugins.add(source)) {
					presetAndPluginList.add(source);
				}
			}

			List<BabelPlugin> plugins = transOptions.getPlugins();
			StringBuilder normal_pluginNames = new StringBuilder(32);
			StringBuilder debug_pluginNames = new StringBuilder(32);
			// Plugins are sorted into the normal and debug lists the same way as presets.
			for (int i = 0, pluginCount = plugins.size(); i < pluginCount; i++) {
				BabelPlugin plugin = plugins.get(i);
				PluginAndPresetMode mode = plugin.getMode();
				if (mode == PluginAndPresetMode.NORMAL || mode == PluginAndPresetMode.BOTH) {
					if (normal_pluginNames.length() > 0) {
						normal_pluginNames.append(',');
					}
					normal_pluginNames.append('\'').append(plugin.getName()).append('\'');
				}
				if (mode == PluginAndPresetMode.DEBUG || mode == PluginAndPresetMode.BOTH) {
					if (debug_pluginNames.length() > 0) {
						debug_pluginNames.append(',');
					}
					debug_pluginNames.append('\'').append(plugin.getName()).append('\'');
				}

				Source source = plugin.getSource();
				if (presetsAndPlugins.add(source)) {
					presetAndPluginList.add(source);
				}
			}

			boolean debug = options.getDebugOptions().isEnabled();
			// Debug mode turns minification off here, and buildSource turns it off again for the
			// debug call.
			boolean minified = !debug && transOptions.isMinified();
			// The target version's preset always comes last in both lists, so the presets array is
			// never empty. For example, ES6 with preset A (NORMAL) gives 'A','es2017'.
			if (normal_presetNames.length() > 0) {
				normal_presetNames.append(',');
			}
			normal_presetNames.append('\'').append(transOptions.getTargetVersion().getPreset()).append('\'');
			if (debug_presetNames.length() > 0) {
				debug_presetNames.append(',');
			}
			debug_presetNames.append('\'').append(transOptions.getTargetVersion().getPreset()).append('\'');
			// Both calls are built up front; trans picks the debug one whenever debugMode or
			// mapping is requested.
			this.transSource = buildSource(transOptions, normal_presetNames.toString(), normal_pluginNames.toString(), minified, false);
			this.debugTransSource = buildSource(transOptions, debug_presetNames.toString(), debug_pluginNames.toString(), minified, true);
		} catch (Exception e) {
			throw ScriptException.wrap(e);
		}
	}

	/**
	 * Writes a JavaScript expression over the global __input__. For example, with minified and
	 * comments off, presets 'A','es2017' and no extras it yields
	 * Babel.transform(__input__,{minified:false,comments:false,presets:['A','es2017']}).
	 */
	private Source buildSource(TranslationOptions transOptions, String presetNames, String pluginNames, boolean minified,
	                           boolean debugMode) {
		if (debugMode) {
			minified = false;
		}
		String trans = "Babel.transform(__input__,{minified:"+minified +",comments:" + transOptions.isComments();
		trans += ",presets:[" + presetNames + "]";
		// The plugins key is left out entirely when no plugin applies to this mode.
		if (pluginNames.length() > 0) {
			trans += ",plugins:[" + pluginNames + "]";
		}
		if (transOptions.isGenAST()) {
			trans += ",ast:true";
		}
		// The debug call always requests source maps, whatever genSourceMaps says.
		if (transOptions.isGenSourceMaps() || debugMode) {
			trans += ",sourceMaps:true";
		}
		trans += "})";
		return Source.newBuilder(KingScriptConst.javascript, trans, "<eval>").buildLiteral();
	}

	/**
	 * Loads Babel and then every preset and plugin script into this instance's context in list
	 * order; each create path calls it once.
	 */
	private void initSource() {
		try {
			GraalJSEval.eval(scriptEngine, babelSource, scriptEngine.getContext());
			for (Source source : presetAndPluginList) {
				GraalJSEval.eval(scriptEngine, source, scriptEngine.getContext());
			}
		} catch (Exception e) {
			throw ScriptException.wrap(e);
		}
	}

	/**
	 * Checks the closed flag, the SKIP_TRANS marker and the cache, and runs Babel inside the actor
	 * only on a miss.
	 */
	@Override
	public TransResult trans(KingScriptEngine executeEngine, String ts, boolean debugMode, boolean mapping) {
		if (closed.get()) {
			throw new ScriptException("Transpiler has closed.");
		}
		// 已经是JS, 无需转译
		if (ts.startsWith(ScriptFeature.SKIP_TRANS)) {
			return TransResult.noTransResult(ts);
		}

		// For example, debugMode true, mapping false, optionsKey ES6|...# and input "let a" give
		// 10ES6|...##5#let a.
		String tsKey = ((debugMode ? '1' : '0') + (mapping ? "1" : "0") + optionsKey + '#' + ts.length() + '#' + ts);
		Map<String, TransResult> cache = GlobalCache.get().getTranspilerCache();
		TransResult cached = cache.get(tsKey);
		// A hit returns before invoke, so it never waits for the actor.
		if (cached != null) {
			return cached;
		}

		// Read before invoke and passed into TranspilerEvalContext.setup inside the lambda.
		Map<String, String> env = TranspilerEvalContext.getEnv();
		return TranspilerThreadActor.invoke(() -> {
			if (logEnabled) {
				logger.info(name + " trans typescript(" + ts.hashCode() + "): " + getTipScript(ts));
			}
			// Passed to Translator.transDefault and stored on the result.
			ScriptFeature scriptFeature = new ScriptFeature();
			String input;
			// 目标版本不支持EMS时, 先做默认转换再交给Babel
			if (!supportEMS) {
				input = Translator.transDefault(ts, scriptFeature);
			} else {
				input = ts;
			}

			// Entered for the evaluation and left in finally, even when Babel throws.
			context.enter();
			KingScriptEngineImpl engineImpl = executeEngine.unwrap(KingScriptEngineImpl.class);
			try (TranspilerEvalContext ctx = TranspilerEvalContext.setup(engineImpl.getLibFileSystem()
					.getLibFileSystemContext().getPath(), env); IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()) {
				Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
				// __input__ is the global the transform expression reads; the plugin context sits
				// beside it under BabelPluginContext.CONTEXT.
				bindings.put("__input__", input);
				BabelPluginContext pluginCtx = new BabelPluginContext(executeEngine);
				bindings.put(BabelPluginContext.CONTEXT, pluginCtx);
				// mapping alone picks the debug call, because that is the call built with
				// sourceMaps:true.
				Source source = (debugMode || mapping) ? debugTransSource : transSource;
				Value value = GraalJSEval.eval(scriptEngine, source, scriptEngine.getContext());
				TransResult ret = new TransResult(value, scriptFeature, engineImpl.getLibFileSystem().isCompileAttached());
				// Whichever branch applies, transDefault runs exactly once per transform: here on
				// Babel's output, or above on the input.
				if (supportEMS) {
					ret.setCode(Translator.transDefault(ret.getCode(), scriptFeature));
				}
				// Only successful transforms reach the cache; thrown errors are never stored.
				cache.put(tsKey, ret);
				return ret;
			} catch (PolyglotException jsError) {
				// Babel的SyntaxError以访问器定义message，异常消息只有错误名；完整文本(含位置)在guest对象上
				Value error = jsError.getGuestObject();
				throw error != null && jsError.isGuestException() ? new ScriptException(error.toString(), jsError) : ScriptException.wrap(jsError);
			} catch (JSException jsError) {
				throw ScriptException.wrap(jsError);
			} finally {
				context.leave();
			}
		});
	}

	/**
	 * Scripts of up to 100 chars stay whole. Longer ones keep their first line if it is 1 to 100
	 * chars long, otherwise the first 100 chars, followed by " ...". For example, a 300-char
	 * script with its first newline at index 40 logs 40 chars.
	 */
	private String getTipScript(String script) {
		if (script.length() > 100) {
			int cutIndex = script.indexOf('\n');
			if (cutIndex <= 0 || cutIndex > 100) {
				cutIndex = 100;
			}
			script = script.substring(0, cutIndex) + " ...";
		}
		return script;
	}

	/**
	 * Only the first call tears down. Inside the actor it closes the script engine, drops this
	 * instance's count, and closes the polyglot engine at zero unless it is still the shared one.
	 */
	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			if (logEnabled) {
				logger.info("close " + name);
			}
			TranspilerThreadActor.invoke(() -> {
				scriptEngine.close();
				// Identifies which engine's counter belongs to this instance.
				Engine currentEngine = scriptEngine.getPolyglotEngine();
				synchronized (refCountMap) {
					AtomicInteger refCount = refCountMap.get(currentEngine);
					int count = refCount.decrementAndGet();
					// The current shared engine stays open at zero so later instances can attach;
					// an engine replaced by clearEngineCache is closed and removed from the map.
					if (count == 0 && currentEngine != sharedEngine) {
						currentEngine.close();
						refCountMap.remove(currentEngine);
					}
				}
				scriptEngine = null;
				return null;
			});
		}
	}

}

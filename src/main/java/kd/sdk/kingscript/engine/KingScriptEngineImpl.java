/*
 * Runs TypeScript and JavaScript inside one GraalJS context: construction builds the context over
 * a library file system, makes the realm point back to this engine, runs startup scripts between
 * enter and leave, then attaches an expression listener and an optional timeout interrupter.
 * Evaluation goes through ts2js, which transpiles and checks imported internal modules and
 * constructor types against the security controller, and then doEval, which takes the context
 * lock, enters, builds a Source prefixed with preAddScript, evaluates, stores the export in the
 * bindings and fires listener events. Every enter pushes a mismatch check onto leaveCallList, and
 * leave pops and runs it, so calls must nest per thread. close tears everything down once, first
 * draining pending leaves when the engine has no pool.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.host.HostLanguageService;
import com.oracle.truffle.js.lang.JavaScriptLanguage;
import com.oracle.truffle.js.runtime.JSRealm;
import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.engine.bindings.ScriptBindings;
import kd.sdk.kingscript.engine.bindings.ScriptBindingsImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.exception.ScriptSecurityException;
import kd.sdk.kingscript.global.GlobalObject;
import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.LibFileSystemContext;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.lib.version.KingScriptModuleLoader;
import kd.sdk.kingscript.lib.store.ScriptMixedStore;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.listener.EngineListener;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.log.ScriptIO;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.monitor.cost.Cost;
import kd.sdk.kingscript.monitor.cost.EngineCostType;
import kd.sdk.kingscript.monitor.cost.probe.ProbeContext;
import kd.sdk.kingscript.monitor.timeout.service.LevelTimeoutInterrupter;
import kd.sdk.kingscript.pool.KingScriptEnginePool;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;
import kd.sdk.kingscript.security.SecurityController;
import kd.sdk.kingscript.test.ScriptAssert;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.transpiler.ScriptFeature;
import kd.sdk.kingscript.transpiler.TransResult;
import kd.sdk.kingscript.transpiler.TranspilerEvalContext;
import kd.sdk.kingscript.types.ScriptValueImpl;
import kd.sdk.kingscript.types.Types;
import kd.sdk.kingscript.types.function.Handler0;
import kd.sdk.kingscript.util.FileUtil;
import kd.sdk.kingscript.util.ThreadCollector;
import kd.sdk.kingscript.util.ThreadCollectorMaps;
import kd.sdk.kingscript.util.ThreadValueCollector;
import kd.sdk.kingscript.util.Tuple;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.management.ExecutionListener;
import org.slf4j.Logger;

public class KingScriptEngineImpl implements KingScriptEngine {

    /**
     * Prefix of generated source names; isEvalByContent accepts names like "eval-12.js" or
     * "eval-12.mjs".
     */
    private static final String evalContentSourcePathPrefix = "eval-";

    /**
     * Static, so the number counts every engine built in this JVM; the third engine built is named
     * "ScriptEngine-3".
     */
    private static final AtomicInteger engineNameSeq = new AtomicInteger();
    private static final Logger logger = Logs.getLogger();

    /**
     * Static counter shared by all engines, used both for anonymous "eval-N" names and for the
     * "-N" suffix evalPath adds, so each generated name gets its own number.
     */
    private static final AtomicInteger evalSeq = new AtomicInteger();

    /**
     * 获取当前线程正在执行脚本的引擎实例；获取不到时返回null。
     * 只限于从Java调用到JS层的过程中尝试获取引擎的情况；反之（从JS回调java函数给java调用）无法获取当前的引擎实例。
     */
    public static KingScriptEngineImpl getCurrentEngineImpl() {
        // Reads the embedder data the constructor stored on the realm; any AssertionError or
        // RuntimeException from the lookup gives null rather than propagating.
        try {
            JSRealm jsRealm = JavaScriptLanguage.getCurrentJSRealm();
            Object engine = jsRealm == null ? null : jsRealm.getEmbedderData();
            return engine instanceof KingScriptEngineImpl ? (KingScriptEngineImpl) engine : null;
        } catch (AssertionError | RuntimeException e) {
            return null;
        }
    }

    static KingScriptEngineImpl create() {
        return new KingScriptEngineImpl(null, null, null, null);
    }

    static KingScriptEngineImpl create(ScriptInitializer initializer) {
        return new KingScriptEngineImpl(initializer, null, null, null);
    }

    /**
     * A null supplier makes the engine build and own its transpiler; a non-null pool makes close
     * skip waitForClosed and fireOnClosed.
     */
    public static KingScriptEngineImpl create(ScriptOptions options, Supplier<BabelTranspiler> sharedTranspilerSupplier, KingScriptEnginePool pool) {
        return new KingScriptEngineImpl(null, options, sharedTranspilerSupplier, pool);
    }

    /**
     * Set to the constructing thread, replaced on every enter, cleared by close.
     */
    private final AtomicReference<Thread> ownThread = new AtomicReference<>();
    private final boolean logEnabled;
    /**
     * Stays empty while the startup scripts run, is read from a resource at the end of
     * initEngineAll, and from then on is prepended by wrapJS to every Source, preheat scripts
     * included.
     */
    private String preAddScript = "";
    private final GraalJSScriptEngine scriptEngine;
    private final Context context;
    private final ScriptBindingsImpl allBindings;
    private ExecutionListener executionListener;
    private final Supplier<BabelTranspiler> transpilerSupplier;
    private final boolean useSharedTranspiler;
    /**
     * Built on first use by the private supplier and closed by close only when no shared supplier
     * was given.
     */
    private BabelTranspiler internalTranspiler;
    private final KingScriptContext kingScriptContext;
    private final ScriptOptions options;
    private final LibFileSystem libFileSystem;
    /**
     * Not synchronized; fireListener iterates a copy, so a listener may add or remove listeners
     * while events fire.
     */
    private final List<EngineListener> listeners = new LinkedList<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final String name;
    /**
     * Fixed at construction; when false, levelControlTimeoutInterrupter stays null and every
     * timing call is skipped.
     */
    private final boolean enableTimeout;
    private LevelTimeoutInterrupter levelControlTimeoutInterrupter;

    //debug模式在不同线程间enter/leave/close，无法跟踪线程变更问题;关闭enter/leave对应关系检查等
    private final boolean debug;
    private String debugUrl;
    private String debugId;
    private final JSRealm jsRealm;
    /**
     * One entry per active enter, holding the entering thread and the check run on leave; its size
     * is the nesting depth, and the list is also the monitor for enter and leave.
     */
    private final LinkedList<Tuple<Thread,Handler0>> leaveCallList = new LinkedList<>();
    /**
     * When set, checkClosed and every listener event use this wrapper instead of the engine
     * itself.
     */
    private KingScriptEngine topWrapper;
    private final KingScriptEnginePool pool;

    private KingScriptEngineImpl(ScriptInitializer initializer, ScriptOptions options, Supplier<BabelTranspiler> sharedTranspilerSupplier, KingScriptEnginePool pool) {
        this.pool = pool;
        this.name = "ScriptEngine-" + engineNameSeq.incrementAndGet();
        // The constructing thread owns the engine until the first enter replaces it.
        setOwnThread(Thread.currentThread());
        if (options == null) {
            options = ScriptOptions.createDefault();
        }
        // The initializer may change the options before any of them is read here.
        if (initializer != null) {
            initializer.initialize(options);
        }
        this.logEnabled = options.isLogEnabled();
        this.debug = options.getDebugOptions().isEnabled();
        // 使用try-with-resources捕获引擎初始化成本[统计及日志信息，在【记录的】阈值时间之上输出警告日志]
        try (Cost cost = Collector.cost(EngineCostType.engine_init.name(), name).logOnClose().warnOnClose()) {
            if (logEnabled) {
                logger.info("init " + name);
            }
            this.options = options;
            // The lambda builds the transpiler on its first get and hands back the same instance
            // afterwards.
            this.transpilerSupplier = (sharedTranspilerSupplier == null) ? () -> {
                if (internalTranspiler == null) {
                    internalTranspiler = BabelTranspiler.create(this.options);
                }
                return internalTranspiler;
            } : sharedTranspilerSupplier;
            // Decides whether ts2js closes the transpiler after each use and whether close closes
            // internalTranspiler.
            this.useSharedTranspiler = sharedTranspilerSupplier != null;
            // 脚本仓库可由外部定制，如不定制则提供一个默认实现
            ScriptStore scriptStore = options.getScriptStore();
            // Both branches wrap the store in ScriptMixedStore, which the cast two statements
            // below relies on.
            if (scriptStore == null) {
                scriptStore = ScriptMixedStore.wrap(ScriptStore.create());
            } else {
                scriptStore = ScriptMixedStore.wrap(scriptStore);
            }
            // 创建内置模块提供器
            this.libFileSystem = new LibFileSystem(this::ts2js, options.getLibModules(), scriptStore, debug);
            ((ScriptMixedStore)scriptStore).setLibFileSystem(libFileSystem);
            // 构建GraalJs引擎实例
            try (ThreadCollector<Map<String, Object>> tc = ThreadCollector.create()) {
                Context.Builder ctxBuilder = ContextBuilder.createExecutorContextBuilder(options, libFileSystem);
                if (debug) {
                    // The value collected on this thread while the debug engine is created becomes
                    // debugUrl.
                    try (ThreadValueCollector tvc = ThreadValueCollector.setup()) {
                        this.scriptEngine = InternalEngineFactory.createDebugEngine(ctxBuilder, options);
                        this.debugUrl = (String) tvc.getValue();
                    }
                } else {
                    this.scriptEngine = InternalEngineFactory.createSharedEngine(ctxBuilder);
                }
                this.context = this.scriptEngine.getPolyglotContext();
                // 脚本输出交给ScriptIO
                this.scriptEngine.getContext().setWriter(new PrintWriter(new OutputStreamWriter(ScriptIO.getOut(), StandardCharsets.UTF_8), true));
                this.scriptEngine.getContext().setErrorWriter(new PrintWriter(new OutputStreamWriter(ScriptIO.getErr(), StandardCharsets.UTF_8), true));
                this.kingScriptContext = KingScriptContext.create(this.context);
                this.allBindings = new ScriptBindingsImpl(this.scriptEngine);
                // Reflection reads the non-public fields "receiver", "hostContextImpl", "engine"
                // and "host"; if any is absent, readField throws ScriptException and construction
                // fails.
                Object polyglotContextImpl = readField(this.context, "receiver");
                kingScriptContext.setHostContext(readField(polyglotContextImpl, "hostContextImpl"));    //[extend] reset HostContext
                kingScriptContext.setHostLanguageService((HostLanguageService) readField(readField(polyglotContextImpl, "engine"), "host")); //[extend] reset HostLanguageService
            }
            this.jsRealm = JavaScriptLanguage.getJSRealm(this.context);
            // Lets getCurrentEngineImpl find this engine from the realm of the running code.
            this.jsRealm.setEmbedderData(this);
            KingScriptModuleLoader.install(this.jsRealm, this.libFileSystem);
            GlobalObject.setupInterop(this.jsRealm, options);
            // 引擎初始化（进入引擎环境->初始化调用->退出引擎环境）
            this.enter();
            try (IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()) {
                initEngineAll();
            } catch (Throwable e) {
                throw new ScriptException("init engine error", e);
            } finally {
                this.leave();
            }
            // 添加执行事件监听器，进入时把执行事件记录到kingScriptContext
            this.executionListener = ExecutionListener.newBuilder().onEnter(event -> this.kingScriptContext.setExecutionEvent(event)).expressions(true).attach(this.scriptEngine.getPolyglotEngine());
            SecurityController securityController = options.getCachedSecurityController();
            // The timeout is on only when a cached security controller exists and it limits eval
            // time.
            this.enableTimeout = securityController != null && securityController.isLimitScriptEvalTimeout();
            if (this.enableTimeout) {
                this.levelControlTimeoutInterrupter = LevelTimeoutInterrupter.create(name, context, this);
            }
        }
    }

    private void initEngineAll() throws javax.script.ScriptException {
        // Order: debug notice, assert object, startup resource script, exports shim for non-ESM
        // targets, then loading preAddScript and preheating; the caller must already have entered
        // the context, since evalInternal does not.
        final String initScriptNamePrefix = "[engine]";
        if (this.debug) {
            String tipScript = "console.log('" + name + " run at debug mode...')";
            this.evalInternal(tipScript, initScriptNamePrefix + "initialize_debug.js");
        }
        // 初始化断言对象
        ScriptAssert.setup(this);
        String initScript = FileUtil.readResource(KingScriptConst.engine_initialize_script);
        // An empty resource is skipped; ";undefined" makes the eval result undefined instead of
        // the script's last value, and the name keeps only the text after the last '/', so
        // "a/b/init.js" runs as "[engine]init.js".
        if (initScript.length() > 0) {
            this.evalInternal(initScript + ";undefined", initScriptNamePrefix + KingScriptConst.engine_initialize_script.substring(KingScriptConst.engine_initialize_script.lastIndexOf('/') + 1));
        }
        if (!this.options.getTranslationOptions().getTargetVersion().isSupportEMS()) {
            // Defines a global exports object only when none exists.
            String es5Default = "if(typeof exports=='undefined')exports={}";
            this.evalInternal(es5Default + ";undefined", initScriptNamePrefix + "initialize_exports.js");
        }
        this.preAddScript = FileUtil.readResource(KingScriptConst.engine_pre_add_script);
        preheat();
    }

    /**
     * 引擎实例预热：执行配置的预热脚本，失败时仅记录警告日志
     */
    private void preheat() {
        if (this.options.isPreheat()) {
            // The try wraps the whole loop, so the first failing path ends preheating and the
            // later paths do not run.
            try {
                String[] scriptPaths = this.options.getPreheatScriptPaths();
                if (scriptPaths != null && scriptPaths.length > 0) {
                    for (String scriptPath : scriptPaths) {
                        this.evalPath(scriptPath);
                    }
                }
            } catch (Throwable e) {
                logger.warn("preheat failed: " + e.getMessage(), e);
            }
        }
    }

    public KingScriptEnginePool getPool(){
        return pool;
    }

    public ScriptOptions getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return name;
    }

    private Object evalInternal(String js, String name) throws javax.script.ScriptException {
        // Builds an interactive, internal, cached source under the given name; unlike doEval it
        // takes no lock, does not enter, starts no timing and fires no listener events.
        Source source = buildSource(js, null, true, true, true, name);
        return GraalJSEval.eval(this.scriptEngine, source, this.scriptEngine.getContext());
    }

    /**
     * 读取GraalVM内部对象的字段(polyglot Context的实现类不公开)
     */
    private static Object readField(Object target, String fieldName) {
        try {
            // Walks from the runtime class up through its superclasses and returns the first
            // declared field with the name, so a subclass field hides a same-named superclass
            // field.
            for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
                for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
                    if (field.getName().equals(fieldName)) {
                        field.setAccessible(true);
                        return field.get(target);
                    }
                }
            }
            throw new NoSuchFieldException(fieldName);
        } catch (ReflectiveOperationException e) {
            throw ScriptException.wrap(e);
        }
    }

    public LibFileSystem getLibFileSystem() {
        return libFileSystem;
    }

    @Override
    public final void enter() {
        // Order matters: closed check, context.enter, ProbeContext.enter, then the check entry is
        // recorded under the leaveCallList lock.
        checkClosed();
        synchronized (leaveCallList) {
            context.enter();
            ProbeContext.enter();
            // Depth before this entry is added; leave runs the check after removing the entry, so
            // the size matches again. First enter: level 0, size 1; its leave removes it, size 0
            // == 0 passes.
            int level = leaveCallList.size();
            final JSRealm currentRealm = JSRealm.get(null);
            Thread thread = Thread.currentThread();
            setOwnThread(thread);
            // If the current realm just after entering is not this engine's, the check also
            // requires the realm to be this engine's again when leave runs.
            if (this.jsRealm != currentRealm) {
                leaveCallList.addLast(new Tuple<>(thread, () -> {
                    // In debug mode every check passes, since enter and leave may come from
                    // different threads there.
                    if (debug || ((level == leaveCallList.size() && thread == Thread.currentThread()
                            && JSRealm.get(null) == this.jsRealm))) {
                    } else {
                        throw new ScriptException("enter-leave call mismatch!");
                    }
                }));
            } else {
                leaveCallList.addLast(new Tuple<>(thread, () -> {
                    if (debug || (level == leaveCallList.size() && thread == Thread.currentThread())) {
                    } else {
                        throw new ScriptException(
                                "enter-leave call mismatch, enter=" + thread + ", leave=" + Thread.currentThread());
                    }
                }));
            }
        }
    }

    @Override
    public final void leave() {
        checkClosed();
        doLeave();
    }

    private void doLeave() {
        // The entry is popped and its check run; ProbeContext.leave and context.leave still run in
        // nested finally blocks if the check throws. With an empty list nothing happens.
        synchronized (leaveCallList) {
            if (!leaveCallList.isEmpty()) {
                IllegalStateException illegalStateException = null;
                try {
                    leaveCallList.removeLast().getValue().accept();
                } finally {
                    try {
                        ProbeContext.leave();
                    } finally {
                        try {
                            context.leave();
                        } catch (IllegalStateException t) {
                            illegalStateException = t;
                        }
                    }
                }
                // An IllegalStateException from context.leave is rethrown only outside debug and
                // only when the check itself passed, since a failed check propagates first.
                if (!debug && illegalStateException != null) {
                    throw illegalStateException;
                }
            }
        }
    }

    private void waitLeaved() {
        // In debug mode it polls up to 100 times, 100 ms apart, while another thread still has a
        // pending entry; an interrupt ends the wait early.
        if (debug) {
            try {
                int i = 0;
                while (this.hasOtherThreadLeaveCall() && i++ < 100) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignore) {
            }
        }
        // Then pops every remaining entry from this thread, running each check; outside debug a
        // failed check throws out of this loop.
        while (!leaveCallList.isEmpty()) {
            doLeave();
        }
    }

    /**
     * True when any pending entry was made by a thread other than the current one; an empty list
     * gives false.
     */
    private boolean hasOtherThreadLeaveCall() {
        synchronized (leaveCallList) {
            if (leaveCallList.isEmpty()) {
                return false;
            } else {
                Thread thread = Thread.currentThread();
                for (Tuple<Thread, Handler0> lc : leaveCallList) {
                    if (lc.getKey() != thread) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public ScriptBindings getBindings() {
        return this.allBindings;
    }

    @Override
    public String load(String scriptPath) {
        checkClosed();
        // Encrypted scripts yield the channel's compiled text, others the original text;
        // IOException is wrapped as ScriptException.
        try (ByteSeekableByteChannel bc = libFileSystem.newByteChannel(scriptPath)) {
            if (CryptoUtil.isCryptoScript(scriptPath)) {
                return bc.getCompiledScript();
            } else {
                return bc.getOriginalScript();
            }
        } catch (IOException e) {
            throw ScriptException.wrap(e);
        }
    }

    @Override
    public void addListener(EngineListener el) {
        this.listeners.add(el);
    }

    @Override
    public void removeListener(EngineListener el) {
        this.listeners.remove(el);
    }

    @Override
    public List<EngineListener> getListeners() {
        return Collections.unmodifiableList(this.listeners);
    }

    @Override
    public boolean isClosed() {
        // close持有锁等待其他线程leave，leave要检查是否已关闭：此处不加锁
        return this.closed.get();
    }

    @Override
    public boolean isDebuggable() {
        return debug;
    }

    @Override
    public String getDebugUrl() {
        return debugUrl;
    }

    public String getDebugId() {
        return debugId;
    }

    public void setDebugId(String debugId) {
        this.debugId = debugId;
    }

    public KingScriptContext getKingScriptContext() {
        return kingScriptContext;
    }

    private void checkClosed() {
        // Uses the top wrapper's isClosed, so a wrapper can report closed before this engine's own
        // flag is set.
        if (getTopWrapper().isClosed()) {
            throw new ScriptException("Engine has closed.");
        }
    }

    @Override
    public void close() {
        // Locking on closed serializes concurrent close calls; an unpooled engine first drains
        // pending leaves and awaits listeners, and compareAndSet lets the teardown run only once,
        // so later calls do nothing.
        synchronized (this.closed) {
            if(pool == null && !this.closed.get()){
                waitForClosed();
            }
            if (this.closed.compareAndSet(false, true)) {
                if (logEnabled) {
                    logger.info("close " + name);
                }
                if (!this.useSharedTranspiler && this.internalTranspiler != null) {
                    this.internalTranspiler.close();
                }
                if(this.enableTimeout){
                    levelControlTimeoutInterrupter.destroy();
                }
                if (this.executionListener != null) {
                    this.executionListener.close();
                    this.executionListener = null;
                }
                // Teardown order: transpiler, timeout interrupter, execution listener, script
                // engine, factory notice, then onClosed listeners for unpooled engines.
                scriptEngine.close();
                InternalEngineFactory.onClosed(scriptEngine.getPolyglotEngine());
                if(pool == null){
                    fireOnClosed();
                }
                // Cleared only after fireOnClosed, so listeners still receive the wrapper.
                setTopWrapper(null);
                setOwnThread(null);
                setDebugId(null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T unwrap(Class<T> cls) {
        // Matches only the exact runtime class; any other class, superclass or interface gives
        // null.
        if (cls == this.getClass()) {
            return (T) this;
        }
        return null;
    }

    public static boolean isEvalByContent(String sourcePath) {
        return sourcePath != null && sourcePath.matches(evalContentSourcePathPrefix + "\\d+\\.(m)?js");
    }

    private Source buildSource(String js, String scriptPath, boolean interactive, boolean internal, boolean cached, String defaultName) {
        if (defaultName == null) {
            // Without a name, interactive sources are "<shell>"; others become "eval-N" with
            // ".mjs" when the target version supports ES modules and ".js" otherwise, e.g.
            // "eval-7.mjs".
            if (interactive) {
                defaultName = "<shell>";
            } else {
                defaultName = evalContentSourcePathPrefix + evalSeq.incrementAndGet()
                        + (this.options.getTranslationOptions().getTargetVersion().isSupportEMS() ? ".mjs" : ".js");
            }
        }
        // The text is prefixed with preAddScript; the URI is set only when a script path is given,
        // and URI.create rejects a malformed path with IllegalArgumentException.
        Source.Builder sb = Source.newBuilder(KingScriptConst.javascript, wrapJS(js), defaultName).cached(cached).internal(internal).interactive(interactive);
        if (scriptPath != null) {
            sb.uri(URI.create(scriptPath));
        }
        try {
            // Interactive sources are built as literals, others with build, whose IOException is
            // wrapped.
            return interactive ? sb.buildLiteral() : sb.build();
        } catch (IOException e) {
            throw ScriptException.wrap(e);
        }
    }

    private String wrapJS(String js) {
        return this.preAddScript + js;
    }

    @Override
    public String ts2js(String ts) {
        checkClosed();
        // Passes no path, so security messages leave out the " in path" part.
        return ts2js(ts, null, null).getCode();
    }

    /**
     * 编译 TS -> JS，并对编译结果做脚本内容安全检查
     */
    private TransResult ts2js(String ts, String scriptPath, ScriptInfo scriptInfo) {
        // While transpiling, the cost is recorded and the file system's current library path is
        // switched to scriptPath, then restored when the resources close.
        try (Cost cost = Collector.cost(EngineCostType.transpiler_trans.name(), scriptPath).logOnClose().warnOnClose();
             LibFileSystemContext.CurrentLibPathCloseable cc = getLibFileSystem().getLibFileSystemContext().switchTo(scriptPath)) {
            boolean isConstVersionModule = ModuleExports.isConstVersionModule(scriptPath);
            // Debug output needs debug mode and DebugConfig's approval; source mapping and the
            // security check are skipped for const-version modules, and the check also when the
            // transpiler reports skipTrans.
            boolean debuggable = this.debug && DebugConfig.isDebuggable(scriptPath, isConstVersionModule);
            boolean mappingSource = !ModuleExports.isConstVersionModule(scriptPath);
            if (this.useSharedTranspiler) {
                // A shared transpiler is fetched per call and closed by try-with-resources; the
                // private one is reused without closing.
                try (BabelTranspiler transpiler = this.transpilerSupplier.get()) {
                    TransResult trans = transpiler.trans(this, ts, debuggable, mappingSource);
                    if (!isConstVersionModule && !trans.isSkipTrans()) {
                        checkScriptContentSecurity(trans, scriptPath, scriptInfo);
                    }
                    return trans;
                }
            } else {
                TransResult trans = this.transpilerSupplier.get().trans(this, ts, debuggable, mappingSource);
                if (!isConstVersionModule && !trans.isSkipTrans()) {
                    checkScriptContentSecurity(trans, scriptPath, scriptInfo);
                }
                return trans;
            }
        }
    }

    private void checkScriptContentSecurity(TransResult trans, String scriptPath, ScriptInfo scriptInfo) {
        SecurityController securityController = this.options.getCachedSecurityController();
        if (securityController != null) {
            ScriptFeature scriptFeature = trans.getScriptFeature();
            for (Map.Entry<String, Integer> item : scriptFeature.getImportInternalPath().entrySet()) {
                String importInternalModulePath = item.getKey();
                if (!securityController.allowImportInternal(scriptPath, importInternalModulePath, scriptInfo)) {
                    String msg = "Not allow import internal module '" + importInternalModulePath + "'";
                    if (scriptPath != null) {
                        msg += " in " + scriptPath;
                    }
                    msg += " @line " + item.getValue();
                    throw new ScriptSecurityException(msg);
                }
            }
            for (Map.Entry<String, Integer> item : scriptFeature.getConstructorType().entrySet()) {
                String type = item.getKey();
                if (!securityController.allowUseConstructorType(scriptPath, type, scriptInfo)) {
                    String msg = "Not allow use $.type('" + type + "')";
                    if (scriptPath != null) {
                        msg += " in " + scriptPath;
                    }
                    msg += " @line " + item.getValue();
                    throw new ScriptSecurityException(msg);
                }
            }
        }
    }

    @Override
    public Object eval(String ts) {
        // The TypeScript is transpiled and checked, then run under a generated "eval-N" name with
        // no script path, so no timeout timing starts.
        return doEval(ts2js(ts), null, null, null, false, "evalTS");
    }

    @Override
    public Object evalJavaScript(String js) {
        // The result of ts2js is discarded; the call takes effect only through its checks and
        // failures, and the original js text is what gets evaluated.
        ts2js(js);
        return doEval(js, null, null, null, false, "evalJS");
    }

    @Override
    public Object evalPath(String scriptPath) {
        return evalPath(scriptPath, false).getValue();
    }

    @Override
    public Object evalLib(String libPath) {
        return evalPath(libPath, true).getValue();
    }

    public Tuple<ByteSeekableByteChannel, Object> evalPath(String scriptPath, boolean isLib) {
        // The name keeps the path, drops a ".ts" or ".js" suffix and adds a tag of the form
        // (version_hash) and ".mjs"; a hash of -5 becomes 5, and Integer.MIN_VALUE becomes 0
        // because negating it overflows.
        try (ByteSeekableByteChannel bc = libFileSystem.newByteChannel(scriptPath)) {
            String name = bc.getScriptPath();
            String lwName = name.toLowerCase();
            String formattedScriptPath = ScriptPathFormat.format(bc.getScriptPath());
            int hashCode = bc.getCompiledScript().hashCode();
            if (hashCode == Integer.MIN_VALUE) {
                hashCode = 0;
            } else if (hashCode < 0) {
                hashCode = -hashCode;
            }
            String seqTag = '(' + bc.getVersion() + '_' + hashCode + ')';
            // Non-libs, and libs being debugged, get a fresh "-N" suffix; other libs keep a stable
            // name, matching the cached flag doEval gives them.
            if (!isLib || (this.debug && DebugConfig.isDebuggable(formattedScriptPath))) {
                seqTag += "-" + evalSeq.incrementAndGet();
            }
            if (lwName.endsWith(".ts") || lwName.endsWith(".js")) {
                name = name.substring(0, name.length() - 3) + seqTag + ".mjs";
            } else {
                name = name + seqTag + ".mjs";// always use the 'mjs' module format
            }
            return new Tuple<>(bc, doEval(bc.getCompiledScript(), bc.getScriptPath(), formattedScriptPath, name, isLib, isLib ? "evalLib" : "evalPath"));
        } catch (IOException e) {
            throw ScriptException.wrap(e);
        }
    }

    private Object doEval(String js, String originalFullScriptPath, String formattedScriptPath, String defaultName, boolean isLib, String caller) {
        checkClosed();
        // When called from within the transpiler (TranspilerEvalContext set), the eval runs
        // without taking the context lock.
        boolean callByTranspiler = TranspilerEvalContext.get() != null;
        if (!callByTranspiler) {
            this.kingScriptContext.getLock().lock();
        }
        boolean entered = false;
        boolean cancelled = false;
        String eventScriptPath = formattedScriptPath;
        Cost cost = null;
        try {
            this.enter();
            entered = true;
            // Resets the context's resource limits, so limits apply to each eval separately.
            this.context.resetLimits();
            cost = Collector.cost(EngineCostType.engine_eval.name(), formattedScriptPath).logOnClose().warnOnClose();
            boolean interactive = this.options.isInteractive();
            // Only libraries outside debug mode are cached; every other source is built uncached.
            boolean cached = isLib && !this.debug && !DebugConfig.isDebuggable(formattedScriptPath);
            Source source = buildSource(js, originalFullScriptPath, interactive, false, cached, defaultName);
            logger.info(name + " " + caller + ": " + source.getName());
            // Listener events use the formatted path, falling back to the source name for
            // anonymous evals.
            if (eventScriptPath == null) {
                eventScriptPath = source.getName();
            }
            fireOnEvalBegin(eventScriptPath);
            // Timeout timing runs only for path-based evals, which have an original script path.
            if (enableTimeout && originalFullScriptPath != null) {
                this.levelControlTimeoutInterrupter.startTiming(source.getName(), originalFullScriptPath);
            }
            Value value;
            try (EvalContext evalContext = EvalContext.setup(this, originalFullScriptPath)) {
                value = GraalJSEval.eval(this.scriptEngine, source, this.scriptEngine.getContext());
            }
            if (interactive) {
                this.scriptEngine.getContext().getWriter().flush();
            }
            // The export is stored before onEvalEnd fires, so listeners can read it from the
            // bindings.
            allBindings.setExport(ScriptValueImpl.create(value));
            fireOnEvalEnd(eventScriptPath);
            return Types.js2java(value);
        } catch (Throwable e) {
            // 超出语句数限制(资源耗尽)时GraalJS取消了上下文，离开后关闭引擎；超时中断后上下文仍可用
            cancelled = e instanceof PolyglotException && ((PolyglotException) e).isResourceExhausted();
            if (cost != null) {
                cost.setExceptionContext(e.getMessage());
            }
            // Listeners hear about every failure; when timing is on, onTimeout may throw its own
            // ScriptException, which replaces the wrapped original.
            fireOnEvalException(eventScriptPath, e);
            if (enableTimeout && originalFullScriptPath != null) {
                try {
                    levelControlTimeoutInterrupter.onTimeout();
                }catch (ScriptException e1){
                    if (cost != null) {
                        cost.setExceptionContext(e1.getMessage());
                    }
                    throw e1;
                }
            }
            throw ScriptException.wrap(e);
        } finally {
            if (cost != null) {
                cost.close();
            }
            if (enableTimeout && originalFullScriptPath != null) {
                this.levelControlTimeoutInterrupter.endTiming();
            }
            // The lock was taken before the try, so it is released here even when enter throws;
            // leave runs only if enter succeeded.
            try {
                if (entered) {
                    this.leave();
                }
            } finally {
                if (!callByTranspiler) {
                    this.kingScriptContext.getLock().unlock();
                }
                if (cancelled) {
                    // 先关闭被取消的上下文：它仍是本线程的当前上下文时，close()中其他上下文(如内部转译器)的关闭会失败
                    this.context.close();
                    this.close();
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> listModuleTypes(String... modules) {
        checkClosed();
        // A null or empty list means all shared export modules; the names are sorted before the
        // store looks them up.
        if (modules == null || modules.length == 0) {
            modules = ModuleExports.getSharedExportModules().toArray(new String[0]);
        }
        modules = ModuleExports.getSortedModules(modules);
        return this.libFileSystem.getScriptStore().listModuleTypes(modules);
    }

    @Override
    public ModuleExports listModuleExports(String... modules) {
        checkClosed();
        // A null or empty list means all shared export modules.
        if (modules == null || modules.length == 0) {
            modules = ModuleExports.getSharedExportModules().toArray(new String[0]);
        }
        return ModuleExportsManager.listModuleExports(this, modules);
    }

    public final Thread getOwnThread() {
        return ownThread.get();
    }

    public final void setOwnThread(Thread thread) {
        this.ownThread.set(thread);
    }

    public KingScriptEngine getTopWrapper() {
        return this.topWrapper == null ? this : this.topWrapper;
    }

    public void setTopWrapper(KingScriptEngine topWrapper) {
        this.topWrapper = topWrapper;
    }

    public void waitForClosed() {
        // With listeners, pending leaves are drained, listeners wait via awaitForClose, then any
        // entries added meanwhile are drained again.
        if (!this.listeners.isEmpty()) {
            waitLeaved();
            fireListener("fireWaitForClosed", cl -> cl.awaitForClose(getTopWrapper()));
        }
        waitLeaved();
    }

    public void fireOnClosed() {
        if (!this.listeners.isEmpty()) {
            fireListener("fireOnClosed", cl -> cl.onClosed(getTopWrapper()));
        }
    }

    private void fireOnEvalBegin(String scriptPath) {
        if (!this.listeners.isEmpty()) {
            fireListener("fireOnEvalBegin", cl -> cl.onEvalBegin(getTopWrapper(), scriptPath));
        }
    }

    private void fireOnEvalEnd(String scriptPath) {
        if (!this.listeners.isEmpty()) {
            fireListener("fireOnEvalEnd", cl -> cl.onEvalEnd(getTopWrapper(), scriptPath));
        }
    }

    private void fireOnEvalException(String scriptPath, Throwable e) {
        if (!this.listeners.isEmpty()) {
            fireListener("fireOnEvalException", cl -> cl.onEvalException(getTopWrapper(), scriptPath, e));
        }
    }

    private void fireListener(String name, EngineListenerTrigger trigger) {
        // Iterates a copy; an Exception from one listener is logged and swallowed so the rest
        // still run, while Errors propagate.
        for (EngineListener cl : new ArrayList<>(this.listeners)) {
            try {
                trigger.fire(cl);
            } catch (Exception e) {
                logger.error("Engine " + name + " error: " + cl, e);
            }
        }
    }

    public LevelTimeoutInterrupter getLevelControlTimeoutInterrupter() {
        return levelControlTimeoutInterrupter;
    }
    public boolean isEnableTimeout(){
        return this.enableTimeout;
    }

    /**
     * Lets each fire method pass its event call to fireListener as a lambda.
     */
    private interface EngineListenerTrigger {
        void fire(EngineListener cl);
    }
}

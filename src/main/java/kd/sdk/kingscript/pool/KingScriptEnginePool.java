/*
 * Manages named engine pools, with one registry for normal pools and one for debug pools; get
 * creates a pool on first use, and destroy removes it from its registry. initialize must run
 * before acquire: it builds the shared ScriptOptions, a BabelTranspilerPool that every engine
 * draws transpilers from, initSize warm engines and a cleaner thread. acquire first tries the
 * engine the calling thread last released, then the head of freeList, then a new engine while
 * instanceCount is below maxSize, and otherwise waits for a release. Closing a
 * KingScriptEngineProxy calls release, which resets and rewraps the engine for reuse, or drops it
 * when it is force closed, closed or stale; clean later trims idle engines above initSize.
 */
package kd.sdk.kingscript.pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.annotation.SdkScriptBound;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ScriptInitializer;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.engine.bindings.ClearConstContext;
import kd.sdk.kingscript.exception.EnginePoolNotReadyException;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.thread.local.MockThreadLocal;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.types.function.Handler0;

import org.slf4j.Logger;

/**
 * 云星空中的脚本引擎管理池：
 * - 方便管理脚本运行。
 * - 多名字池，不同场景可拥有自己的引擎池。
 * - engine回收和复用，加速engine的生产和释放过程。
 * 正确使用可有效提升脚本请求的响应速度。
 */
@SdkScriptBound("@cosmic/bos-script/reflect/Engine")
public final class KingScriptEnginePool {

    private static final Logger logger = Logs.getLogger();
    /**
     * Normal pools, keyed by the name passed to get; the key carries no debug suffix.
     */
    private static final Map<String, KingScriptEnginePool> runPoolMap = new ConcurrentHashMap<>();

    private static final Map<String, KingScriptEnginePool> debugPoolMap = new ConcurrentHashMap<>();

    /**
     * 获取默认引擎池。
     * @return
     */
    public static KingScriptEnginePool get() {
        return get(CommonPoolNames.DEFAULT.name());
    }

    /**
     * 获取默认引擎池（可调试）。
     * @return
     */
    public static KingScriptEnginePool getDebug() {
        return getDebug(CommonPoolNames.DEFAULT.name());
    }

    /**
     * 获取指定名称的引擎池。
     * @param poolName - 引擎池名。
     * @return
     */
    public static KingScriptEnginePool get(String poolName) {
        // computeIfAbsent yields one pool per name even under concurrent calls; the pool starts
        // uninitialized, so callers still need initialize before acquire.
        return runPoolMap.computeIfAbsent(poolName, (k) -> {
            return new KingScriptEnginePool(poolName, false, runPoolMap);
        });
    }

    /**
     * 获取指定名称的引擎池（可调试）。
     * @param poolName - 引擎池名。
     * @return
     */
    public static KingScriptEnginePool getDebug(String poolName) {
        return debugPoolMap.computeIfAbsent(poolName, (k) -> {
            return new KingScriptEnginePool(poolName, true, debugPoolMap);
        });
    }

    /**
     * 获取所有存在的引擎池名。
     *
     * @param debug - 是否获取debug引擎池名。
     * @return
     */
    public static Set<String> getNameSet(boolean debug) {
        // Returns a copy, so pools created or destroyed later do not change the caller's set.
        return new HashSet<>(debug ? debugPoolMap.keySet() : runPoolMap.keySet());
    }

    /**
     * Total time doAcquire keeps trying for a free engine at the cap, split into 100 waits of 1010
     * ms each.
     */
    private static final long timeout = 101000;

    private final String name;
    /**
     * True only while initialize runs; acquire and destroy poll it in 10 ms steps.
     */
    private volatile boolean initializing = false;
    /**
     * Set first in initialize so a second call fails; reset on initialization failure or after
     * destroy, so the pool can be initialized again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final AtomicBoolean destroyed = new AtomicBoolean();

    private int initSize = 4;
    private int maxSize = 100;
    /**
     * Counts engines owned by the pool, free or in use; creation is checked against maxSize under
     * a lock on this object, and clean and release decrement it when they drop an engine.
     */
    private final AtomicInteger instanceCount = new AtomicInteger();

    private final LinkedList<KingScriptEngineProxy> freeList = new LinkedList<>();
    private final LinkedList<KingScriptEngineProxy> usingList = new LinkedList<>();
    /**
     * Holds the engine the calling thread last released; doAcquire reads it for thread affinity.
     */
    private final MockThreadLocal<KingScriptEngineProxy> thLastFree = new MockThreadLocal<>();
    private KingScriptEnginePoolCleaner cleaner;

    private final boolean debug;
    private final Handler0 destroyHandler;

    //complex options
    private boolean autoRecreate;
    //auto recreate engine after freeing longer than this value (default 20h12m)
    private long recreateAfterFreeTS = 72720000;

    //shared script options
    private ScriptOptions scriptOptions;
    //shared transpiler pool
    private BabelTranspilerPool transpilerPool;

    private KingScriptEnginePool(String poolName, boolean debug, Map<String, KingScriptEnginePool> poolMap) {
        this.debug = debug;
        //避免poolMap内存泄漏
        this.destroyHandler = () -> {
            KingScriptEnginePool pool = poolMap.remove(poolName);
        };
        this.name = poolName + (debug ? "(debug)" : "");
    }

    /**
     * 是否已初始化。
     * @return
     */
    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * 初始化引擎池。
     * 该方法会在池中创建一些引擎实例。
     * @param activeSize - 活跃实例初始数量。
     * @param maxSize - 允许最多实例数量。
     */
    public void initialize(int activeSize, int maxSize, ScriptInitializer initializer) {
        initialize(activeSize, maxSize, initializer, false);
    }

    /**
     * 初始化引擎池。
     * 该方法会在池中创建一些引擎实例。
     * @param activeSize - 活跃实例初始数量。
     * @param maxSize - 允许最多实例数量。
     * @param autoRecreate - 是否自动重新创建、替换旧引擎（长时间未使用的引擎）。
     */
    public void initialize(int activeSize, int maxSize, ScriptInitializer initializer, boolean autoRecreate) {
        initialize(activeSize, maxSize, initializer, autoRecreate, this.recreateAfterFreeTS);
    }

    /**
     * 初始化引擎池。
     *
     * @param initSize - 活跃实例初始数量。（至少个数）
     * @param maxSize - 允许最多实例数量。
     * @param autoRecreate - 是否自动重新创建、替换旧引擎（长时间未使用的引擎）。
     * @param recreateAfterFreeTS - 引擎创建后最大未使用时间（单位：ms）。
     */
    public void initialize(int initSize, int maxSize, ScriptInitializer initializer, boolean autoRecreate, long recreateAfterFreeTS) {
        //start initializing...
        if (initialized.compareAndSet(false, true)) {
            //reset destroyed
            this.destroyed.set(false);
            this.initializing = true;
            try {
                // Clamped, so initialize(10, 5, ...) keeps 5 warm engines.
                if (initSize > maxSize) {
                    initSize = maxSize;
                }
                this.initSize = initSize;
                this.maxSize = maxSize;
                this.autoRecreate = autoRecreate;
                this.recreateAfterFreeTS = recreateAfterFreeTS;
                //shared options
                scriptOptions = ScriptOptions.createDefault();
                if (initializer != null) {
                    initializer.initialize(scriptOptions);
                }
                // Applied after the caller's initializer, so the pool's debug flag overrides
                // whatever the initializer set.
                scriptOptions.getDebugOptions().setEnabled(debug);
                logger.info("Initialize " + this.name + ": {initSize:" + initSize + ", maxSize:" + maxSize + ", autoRecreate:" + autoRecreate + ", recreateAfterFreeTS:" + recreateAfterFreeTS + ", libModules:" + Arrays.asList(scriptOptions.getLibModules()) + "}");
                //start transpiler pool
                transpilerPool = new BabelTranspilerPool(BabelTranspiler.create(scriptOptions));
                //create init engines
                for (int i = 0; i < initSize; i++) {
                    // acquire(false) skips the wait on initializing, which is still true here and
                    // would otherwise make this thread wait on itself; each new engine also raises
                    // instanceCount.
                    KingScriptEngineProxy engine = (KingScriptEngineProxy) acquire(false);
                    // initEngine true keeps this proxy as the engine's top wrapper, because these
                    // proxies move into freeList directly instead of being rewrapped by release.
                    onRelease(engine, true);
                }
                // Moves the warm engines to the free list without calling release, so they keep
                // their proxies and lastAccessTime.
                freeList.addAll(usingList);
                usingList.clear();
                //start cleaner
                cleaner = new KingScriptEnginePoolCleaner(this);
                cleaner.start();
            } catch (RuntimeException e) {
                // Lets a later initialize call try again.
                this.initialized.set(false);
                throw e;
            } finally {
                //initialize completed
                this.initializing = false;
            }
        } else {
            throw new ScriptException("Engine pool has initialized.");
        }
    }

    /**
     * 销毁引擎池。
     * 该方法会销毁池中的所有引擎实例。
     */
    public void destroy() {
        // Waits for a running initialize to finish so destroy does not tear down half-built state;
        // an interrupt ends the wait early.
        while (this.initializing) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignore) {
                break;
            }
        }
        if (this.initialized.get()) {
            // Only one destroy call does the work.
            if (this.destroyed.compareAndSet(false, true)) {
                //start destroying...
                logger.info("Destroy " + this.name);
                // The finally block removes the pool from its registry even if closing an engine
                // throws, so the next get with this name builds a new pool.
                try {
                    //close cleaner
                    cleaner.terminate();
                    cleaner = null;
                    //close engines
                    synchronized (freeList) {
                        for (KingScriptEngineProxy engine : freeList) {
                            realClose(engine);
                        }
                        freeList.clear();
                        //friendly wake up all waited for release
                        freeList.notifyAll();
                    }
                    // Engines still on loan are closed too; when their holders later call close(),
                    // release takes the destroyed branch.
                    synchronized (usingList) {
                        for (KingScriptEngineProxy engine : usingList) {
                            realClose(engine);
                        }
                        usingList.clear();
                    }
                    //close transpiler pool
                    transpilerPool.destroy();
                    //reset global options
                    instanceCount.set(0);
                    //reset
                    this.initialized.set(false);
                    //clear thread local
                    thLastFree.clearAll();
                } finally {
                    //destroy completed
                    destroyHandler.accept();
                    //log collector data
                    Collector.log();
                }
            }
        }
    }

    /**
     * Called by the cleaner thread. Closes free engines idle for at least the cleaner interval,
     * but only the surplus above initSize, oldest first. Example: with initSize 4 and 7 free
     * engines, cleanSize is 3; if 5 are idle long enough, they are sorted by lastAccessTime and
     * the 3 oldest are closed.
     */
    void clean() {
        if (!this.destroyed.get()) {
            synchronized (freeList) {
                if (freeList.size() > initSize) {
                    int cleanSize = freeList.size() - initSize;
                    List<KingScriptEngineProxy> cleanList = new ArrayList<>(cleanSize);
                    for (KingScriptEngineProxy engine : freeList) {
                        if (cleaner.canClean(engine)) {
                            cleanList.add(engine);
                        }
                    }
                    if (!cleanList.isEmpty()) {
                        // Sorting is needed only when there are more candidates than engines to
                        // remove.
                        if (cleanList.size() > cleanSize) {
                            //最久未访问的优先清理
                            cleanList.sort((o1, o2) -> {
                                return Long.compare(o1.getLastAccessTime(), o2.getLastAccessTime());
                            });
                        }
                        int n = Math.min(cleanSize, cleanList.size());
                        for (int i = 0; i < n; i++) {
                            KingScriptEngineProxy engine = cleanList.get(i);
                            freeList.remove(engine);
                            realClose(engine);
                            // Frees a slot, so doAcquire may create a new engine later, up to
                            // maxSize.
                            instanceCount.decrementAndGet();
                        }
                    }
                }
            }
        }
    }

    long getRecreateAfterFreeTS() {
        return recreateAfterFreeTS;
    }

    private void realClose(KingScriptEngineProxy engine) {
        engine.getEngine().close();
    }

    private void checkDestroyed() {
        if (this.destroyed.get()) {
            throw new ScriptException("Engine pool has destroyed.");
        }
    }

    private void checkInitialized() {
        if (!this.initialized.get()) {
            throw new ScriptException("Engine pool has not initialized.");
        }
    }

    /**
     * 从引擎池中请求一个引擎实例。
     * 当引擎池达到最大上限时，该方法会等待前面有被释放的实例。
     * @return
     */
    public KingScriptEngine acquire() {
        return acquire(true);
    }

    /**
     * Loops until it gets an engine that needs no recreation; checkInitialized false is used only
     * by initialize for its warm-up engines.
     */
    private KingScriptEngine acquire(boolean checkInitialized) {
        for (;;) {
            logger.info(this.name + " acquire...");
            if (this.initializing && checkInitialized) {
                logger.info("Waiting for engine pool initialization to complete...");
                int round = 12000; // >= 2 min
                while (this.initializing && round-- > 0) {
                    try {
                        //await
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new ScriptException(e);
                    }
                }
                // Still initializing after the wait, so it fails instead of taking an engine from
                // a half-built pool.
                if (this.initializing) {
                    throw new EnginePoolNotReadyException("Waiting for engine pool initialization timeout(2min), please try later.");
                }
            }

            KingScriptEngineProxy engine = doAcquire();
            // With autoRecreate, an engine that is force closed or idle past recreateAfterFreeTS
            // goes to release, which closes it and may put a new one in the free list, and the
            // loop tries again.
            if (!autoRecreate || !shouldRecreate(engine)) {
                // 不创建新引擎的情况, 要做的事
                onRequire(engine);

                logger.info(this.name + " acquired: " + engine + (debug ? " " + engine.getDebugUrl() : ""));
                return engine;
            }
            //销毁原引擎，重新尝试获取新引擎
            release(engine);
        }
    }

    /**
     * Marks the calling thread as the engine's owner for as long as the engine is on loan.
     */
    private void onRequire(KingScriptEngineProxy engine) {
        KingScriptEngineImpl impl = (KingScriptEngineImpl)engine.getEngine();
        impl.setOwnThread(Thread.currentThread());
    }

    /**
     * Undoes per-loan state: fires the engine's close listeners and clears its owner thread and
     * debug id. Unless the engine is a warm-up one from initialize, it also clears the top
     * wrapper, so the closed proxy no longer stands for the engine.
     */
    private void onRelease(KingScriptEngineProxy engine, boolean initEngine) {
        KingScriptEngineImpl impl = (KingScriptEngineImpl)engine.getEngine();

        //全局激活监听器
        ((KingScriptEngineImpl) engine.getEngine()).fireOnClosed();

        if (!initEngine) {
            // delete impl.topWrapper;
            impl.setTopWrapper(null);
        }
        impl.setOwnThread(null);
        //id要重新生成
        impl.setDebugId(null);
    }

    /**
     * 实现了引擎池借用线程亲和性。
     * 同一线程调用借用、释放方法，有比较大的概率再次得到之前分配的引擎实例。
     * @return
     */
    private KingScriptEngineProxy doAcquire() {
        checkInitialized();
        checkDestroyed();
        KingScriptEngineProxy engine = this.thLastFree.get();
        //实现线程亲和性（KingScriptEngineProxy -> KingScriptEngineImpl亲和绑定可优化bindings和remote，实现多线程同时远程交互脚本）
        if (engine != null) {
            // Another thread may have taken the remembered engine, or clean may have closed it, so
            // it is used only if it is still in freeList.
            synchronized (freeList) {
                if (freeList.contains(engine)) {
                    this.thLastFree.remove();
                    freeList.remove(engine);
                } else {
                    engine = null;
                }
            }
        }
        if (engine == null) {
            synchronized (freeList) {
                if (!freeList.isEmpty()) {
                    engine = freeList.removeFirst();
                }
            }
            // Runs up to N rounds; each round creates an engine if below maxSize or waits up to
            // perTimeout for a release, so a caller at the cap gives up after about timeout ms.
            int N = 100;
            long perTimeout = timeout / N; // 1010
            int round = 0;
            while (engine == null) {
                round++;
                //create new engine if below maxSize
                if (instanceCount.get() < maxSize) {
                    // The second check under the lock keeps concurrent callers from pushing
                    // instanceCount past maxSize.
                    synchronized (instanceCount) {
                        if (instanceCount.get() < maxSize) {
                            engine = createKingScriptEngineProxy(null);
                            instanceCount.incrementAndGet();
                        }
                    }
                }
                if (engine == null) {
                    //wait for release
                    try {
                        engine = waitForRelease(perTimeout);
                        break;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new ScriptException(e);
                    } catch (Exception e) {
                        // A wait that timed out, or that lost the freed engine to another thread,
                        // lands here, and the loop retries until round reaches N.
                        if (round < N) {
                            continue;
                        }
                        throw new ScriptException("No free engine(pool=" + maxSize + "): " + freeList.size() + "|" + usingList.size(), e);
                    }
                }
            }
        }
        synchronized (usingList) {
            usingList.add(engine);
        }
        return engine;
    }

    /**
     * Passing null builds a new engine whose transpilers come from the shared transpilerPool;
     * passing an existing engine only gives it a new proxy.
     */
    private KingScriptEngineProxy createKingScriptEngineProxy(KingScriptEngine engine) {
        //create engine
        if (engine == null) {
            engine = KingScriptEngineImpl.create(scriptOptions, () -> {
                return transpilerPool.acquire();
            }, this);
        }
        return new KingScriptEngineProxy((KingScriptEngineImpl) engine, this);
    }

    /**
     * Waits once on freeList until release or destroy notifies it; a timeout, or a wakeup that
     * finds the list empty again, throws so doAcquire can retry.
     */
    private KingScriptEngineProxy waitForRelease(long timeout) throws Exception {
        synchronized (freeList) {
            if (freeList.isEmpty()) {
                freeList.wait(timeout);
            }
            if (freeList.isEmpty()) {
                throw new ScriptException("wait for release timeout: " + timeout + "ms");
            }

            // 已保证size > 0
            return freeList.removeFirst();
        }
    }

    /**
     * Called from KingScriptEngineProxy.close. After destroy it only closes the engine; otherwise
     * the engine is either reused through a new proxy or dropped.
     */
    void release(KingScriptEngineProxy engine) {
        logger.info(this.name + " release " + engine);
        // 不重建, 应该释放工作
        onRelease(engine, false);

        if (this.destroyed.get()) {
            realClose(engine);
            if (this.thLastFree.get() == engine) {
                this.thLastFree.remove();
            }
        } else {
            synchronized (usingList) {
                usingList.remove(engine);
            }

            boolean createNew = false;
            // 应该重建(强制关闭的引擎、已关闭(如超出语句数限制)的引擎总是丢弃)
            if (engine.isForceClose() || engine.getEngine().isClosed() || autoRecreate && shouldRecreate(engine)) {
                realClose(engine);

                if (instanceCount.get() < initSize) {
                    engine = createKingScriptEngineProxy(null);
                    createNew = true;
                } else {
                    engine = null;
                    instanceCount.decrementAndGet();
                }
                // engine = null和createNew是组合关系, 其中engine = null(即应该重建), createNew = false(即超出initSize, 不再新建)
            } else {
                // Clears the bindings, then gives the same engine a fresh proxy, because the old
                // proxy stays closed.
                reset(engine);
                engine = createKingScriptEngineProxy(engine.getEngine());
            }

            synchronized (freeList) {
                if (engine != null) {
                    // New engines go to the tail and reused ones to the head, so recently used
                    // engines are handed out first.
                    if (createNew) {
                        freeList.addLast(engine);
                    } else {
                        freeList.addFirst(engine);
                    }
                    this.thLastFree.set(engine);
                }

                // Notifies even when the engine was dropped, since instanceCount fell and a waiter
                // may now create an engine.
                freeList.notifyAll();
            }
        }
    }

    /**
     * Clears the engine's bindings inside a ClearConstContext; if clearing throws, any failure in
     * close is attached as suppressed, so the first error still propagates.
     */
    private void reset(KingScriptEngineProxy engine) {
        ClearConstContext clearCtx = ClearConstContext.setup();
        Throwable e = null;
        try {
            engine.getBindings().clear();
        } catch (Throwable ex) {
            e = ex;
            throw ex;
        } finally {
            if (clearCtx != null) {
                if (e != null) {
                    try {
                        clearCtx.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    clearCtx.close();
                }
            }
        }
    }

    private boolean shouldRecreate(KingScriptEngineProxy engine) {
        // Example: with the default 72720000 ms, an engine last used longer ago than that is
        // recreated.
        return engine.isForceClose() || (System.currentTimeMillis() - engine.getLastAccessTime() > recreateAfterFreeTS);
    }

    /**
     * 返回引擎池名。
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 返回引擎池所有空闲引擎数量。
     * @return
     */
    public int getFreeSize() {
        return freeList.size();
    }

    /**
     * 返回引擎池所有活跃引擎数量。
     * @return
     */
    public int getActiveSize() {
        return usingList.size();
    }

    /**
     * 返回引擎池所有引擎数量。
     * @return
     */
    public int getTotalSize() {
        return usingList.size() + freeList.size();
    }

    /**
     * 返回引擎池初始大小。
     * @return
     */
    public int getInitSize() {
        return initSize;
    }

    /**
     * 返回引擎池最大大小。
     * @return
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * 返回引擎池名称。
     * @return
     */
    @Override
    public String toString() {
        return name;
    }

}

/*
 * Wraps one pooled KingScriptEngineImpl for a single loan: it delegates every call, records when
 * evaluation last ran, and on close hands itself to the pool's release. The pool reads
 * lastAccessTime to find stale engines and isForceClose to drop an engine instead of reusing it.
 * After close the wrapped engine is set to null, so this proxy is finished; a reused engine gets a
 * new proxy from the pool.
 */
package kd.sdk.kingscript.pool;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.engine.bindings.ScriptBindings;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.listener.EngineListener;

/**
 * 脚本引擎包装代理类，用于以基础引擎为核心进行功能拓展，如计数器等。
 */
public final class KingScriptEngineProxy implements KingScriptEngine {

    private KingScriptEngineImpl engine;
    private final KingScriptEnginePool pool;
    /**
     * Set at construction and after each eval-style call or ts2js, even when the call throws; the
     * cleaner and the recreate check compare it with the current time.
     */
    private long lastAccessTime;
    private boolean forceClose;
    private AtomicBoolean closed = new AtomicBoolean();
    
    private ScriptException closeStack;

    public KingScriptEngineProxy(KingScriptEngineImpl engine, KingScriptEnginePool pool) {
        this.engine = engine;
        this.pool = pool;
        this.lastAccessTime = System.currentTimeMillis();
        // Makes this proxy the engine's top wrapper; release clears it again for engines the pool
        // takes back.
        engine.setTopWrapper(this);
    }

    public KingScriptEngine getEngine() {
        return engine;
    }

    public long getLastAccessTime() {
        return this.lastAccessTime;
    }

    /**
     * Only enter checks this; once close has set engine to null, the saved close stack becomes the
     * cause of the error, so the earlier close can be traced.
     */
    private void debugHit() {
        if (engine == null && closeStack != null) {
            throw new ScriptException("KingScriptEngineProxy has been closed, close action stack is in this cause. @"
                    + Thread.currentThread().getName(), closeStack);
        }
    }

    @Override
    public void enter() {
        debugHit();
        engine.enter();
    }

    @Override
    public void leave() {
        engine.leave();
    }

    @Override
    public ScriptBindings getBindings() {
        return engine.getBindings();
    }

    @Override
    public String load(String scriptPath) {
        return engine.load(scriptPath);
    }

    @Override
    public String ts2js(String ts) {
        try {
            return engine.ts2js(ts);
        } finally {
            this.updateAccessTime();
        }
    }

    @Override
    public Object eval(String ts) {
        try {
            return engine.eval(ts);
        } finally {
            this.updateAccessTime();
        }
    }

    @Override
    public Object evalJavaScript(String js) {
        try {
            return engine.evalJavaScript(js);
        } finally {
            this.updateAccessTime();
        }
    }

    @Override
    public Object evalPath(String scriptPath) {
        try {
            return engine.evalPath(scriptPath);
        } finally {
            this.updateAccessTime();
        }
    }

    @Override
    public Object evalLib(String libPath) {
        try {
            return engine.evalLib(libPath);
        } finally {
            this.updateAccessTime();
        }
    }

    @Override
    public Map<String, List<String>> listModuleTypes(String... modules) {
        return engine.listModuleTypes(modules);
    }

    @Override
    public ModuleExports listModuleExports(String... modules) {
        return engine.listModuleExports(modules);
    }

    @Override
    public void addListener(EngineListener el) {
        engine.addListener(el);
    }

    @Override
    public void removeListener(EngineListener el) {
        engine.removeListener(el);
    }

    @Override
    public List<EngineListener> getListeners() {
        return engine.getListeners();
    }

    @Override
    public boolean isClosed() {
        // close持有锁等待其他线程leave，leave要检查是否已关闭：此处不加锁
        return closed.get();
    }

    @Override
    public void close() {
        //加锁避免并发重复close
        synchronized(closed) {
            if (!closed.get()) {
                // Waits only if not already closed, so a repeated close does not wait again.
                engine.waitForClosed();
            }
            // Only the call that flips the flag calls release, so the engine goes back to the pool
            // at most once.
            if (this.closed.compareAndSet(false, true)) {
                this.pool.release(this);
                engine = null;
                
                //for debug
                closeStack = new ScriptException("Close action stack @" + Thread.currentThread().getName());
            }
        }
    }

    @Override
    public <T> T unwrap(Class<T> cls) {
        // Asking for exactly this class returns the proxy; any other class goes to the wrapped
        // engine.
        return cls == this.getClass() ? (T)this : engine.unwrap(cls);
    }

    public void forceClose() {
        // Set before close so release sees it and closes the engine instead of reusing it.
        this.forceClose = true;
        this.close();
    }

    public boolean isForceClose() {
        return this.forceClose;
    }

    @Override
    public boolean isDebuggable() {
        return this.engine.isDebuggable();
    }

    @Override
    public String getDebugUrl() {
        return this.engine.getDebugUrl();
    }

    private void updateAccessTime() {
        this.lastAccessTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // close后engine为null
        return this.engine == null ? super.toString() : this.engine.toString();
    }

}

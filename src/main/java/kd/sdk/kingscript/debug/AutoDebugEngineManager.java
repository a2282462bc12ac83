/*
 * Chooses, per call, between a normal pooled engine and a debug engine for a script path, and ties
 * a chosen debug engine to the debugger session known by its debug id. getEngine looks up the
 * debug id for the path, pool name and session, takes a keeper lock for that id, then gets a debug
 * engine and hands it to attach. attach tags the engine, publishes its debug URL, records it in
 * DebugEngineHub, connects the local debug client and installs a listener that forwards eval
 * events to the debugger. On success the keeper lock passes to that listener, which releases it
 * when the engine closes.
 */
package kd.sdk.kingscript.debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Supplier;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.debug.client.DebugClient;
import kd.sdk.kingscript.debug.client.LocalDebugClient;
import kd.sdk.kingscript.debug.client.inspect.domain.Debugger;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGo;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerReady;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.debug.dlock.DLocker;
import kd.sdk.kingscript.debug.ws.registry.WsClientRegistry;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.listener.EngineListener;
import kd.sdk.kingscript.log.Loggable;
import kd.sdk.kingscript.pool.KingScriptEnginePool;

public final class AutoDebugEngineManager implements Loggable {

    private final Supplier<KingScriptEngine> normalEngineSupplier;
    private final Supplier<KingScriptEngine> debugEngineSupplier;
    private final String enginePoolName;

    /**
     * Default wiring: each supplier acquires an engine from the named normal or debug pool, so
     * every getEngine call takes exactly one engine.
     */
    public AutoDebugEngineManager(String enginePoolName) {
        this(
                enginePoolName,
                () -> KingScriptEnginePool.get(enginePoolName).acquire(),
                () -> KingScriptEnginePool.getDebug(enginePoolName).acquire()
        );
    }

    public AutoDebugEngineManager(
            String enginePoolName,
            Supplier<KingScriptEngine> normalEngineSupplier,
            Supplier<KingScriptEngine> debugEngineSupplier
    ) {
        this.normalEngineSupplier = normalEngineSupplier;
        this.debugEngineSupplier = debugEngineSupplier;
        this.enginePoolName = enginePoolName;
    }

    /**
     * Returns an engine the caller owns; a debug engine comes back already attached, with its
     * keeper lock held until the engine closes. A missing or disabled debug id gives a normal
     * engine and never touches the lock.
     */
    public KingScriptEngine getEngine(String startDebugScriptPath)
    {
        String sessionId = AccountProvider.get().getSessionId();
        String debugId = DebugInfoRegistry.get().findDebugId(startDebugScriptPath, enginePoolName, sessionId);
        if (debugId == null || DebuggerDisable.isDisabled(debugId)) {
            // normal engine
            return normalEngineSupplier.get();
        }

        // There is one keeper per debug id, e.g. id "d1" gives "kingscript.debugEngineKeeper.d1";
        // its hold time comes from DebugConfig.
        String lockKey = "kingscript.debugEngineKeeper." + debugId;
        DLocker debugEngineKeeper = AccountProvider.get().tryLock(
                lockKey,
                DebugConfig.getDebugEngineKeepTime()
        );

        // The disable flag is checked again once tryLock returns, so a disable that arrived in the
        // meantime still yields a normal engine. The keeper must be closed here because no
        // listener will own it.
        if (DebuggerDisable.isDisabled(debugId)) {
            // debugger was disabled
            debugEngineKeeper.close();
            return normalEngineSupplier.get();
        }

        KingScriptEngine debugEngine = debugEngineSupplier.get();

        try {
            // Any RuntimeException from attach is rethrown after cleanup. This includes the
            // UnsupportedOperationException DebugEngineHub throws when another open engine holds
            // this id, and a ClassCastException from the client cast.
            attach(debugId, debugEngine, debugEngineKeeper);
        } catch (RuntimeException e) {
            // attach failed: return the debug engine and release the lock
            debugEngine.close();
            debugEngineKeeper.close();
            throw e;
        }

        return debugEngine;
    }

    private void attach(String debugId, KingScriptEngine engine, DLocker debugEngineKeeper) {
        engine.unwrap(KingScriptEngineImpl.class).setDebugId(debugId);

        String wsUrl = engine.getDebugUrl();
        WsClientRegistry.get().register(debugId, wsUrl, AccountProvider.get().getInstanceIp());

        // Hub registration comes after the URL is published and before connecting, so a rejected
        // engine never opens a debugger connection.
        DebugEngineHub.addEngine(debugId, engine);

        LocalDebugClient debugClient = (LocalDebugClient) DebugClient.getOrCreate(debugId);
        debugClient.connect(wsUrl);

        Debugger debugger = debugClient.getDebugger();
        kd.sdk.kingscript.debug.client.inspect.domain.Runtime runtime = debugClient.getRuntime();

        EngineListener el = new EngineListener() {

            @Override
            public void onEvalBegin(KingScriptEngine engine, String scriptPath) {
                debugger.notifyDebuggerEvalBegan(
                        scriptPath,
                        "[" + Thread.currentThread().getName() + "] " + engine.toString()
                );
            }

            @Override
            public void onEvalEnd(KingScriptEngine engine, String scriptPath) {
                debugger.notifyDebuggerEvalEnded(
                        scriptPath,
                        "[" + Thread.currentThread().getName() + "] " + engine.toString()
                );
            }

            @Override
            public void onEvalException(KingScriptEngine engine, String scriptPath, Throwable e) {
                // The full stack trace goes to the log prefixed with the debug id, and to the
                // debugger console prefixed with the engine and script path.
                StringWriter sw = new StringWriter(1024);
                e.printStackTrace(new PrintWriter(sw));
                String error = engine + " eval " + scriptPath + " error: \r\n" + sw;
                Loggable.logger.info("[" + debugId + "] " + error);
                runtime.notifyConsoleError(error);
            }

            // Blocks the closing thread in waitComplete until the debug client finishes.
            @Override
            public void awaitForClose(KingScriptEngine engine) {
                // await debugger disconnected
                debugClient.waitComplete();
            }

            @Override
            public void onClosed(KingScriptEngine engine) {
                // The hub slot is freed first, which lets a later engine attach under this id;
                // then the listener and socket are dropped. The finally releases the keeper lock
                // even if an earlier step throws.
                try {
                    // remove debug engine
                    DebugEngineHub.removeEngine(debugId, engine);

                    // remove listener
                    engine.removeListener(this);

                    // disconnect websocket
                    debugClient.disconnect();
                } finally {
                    debugEngineKeeper.close();
                }
            }
        };
        engine.addListener(el);

        // Notify ready
        DebugInfoRegistry diRegistry = DebugInfoRegistry.get();
        // Counts engine requests per debug id: round 1 prepares the debugger, while any later
        // round, e.g. round 3, takes the replay branch for the new engine.
        int round = diRegistry.incRequestEngineRound(debugId);
        if (round == 1) {
            // notifyPrepared runs asynchronously while this thread blocks in DebuggerReady.wait,
            // so attach returns only after that wait ends.
            runtime.runAsync(() -> {
                logger.info("[" + debugId + "] Round-1 Got engine: " + engine);
                debugger.notifyPrepared();
            });

            // wait debugger
            DebuggerReady.wait(debugId);
        } else {

            logger.info("[" + debugId + "] Round-" + round + " Switch engine " + engine);

            // start debugger: GraalJS's inspector has no Debugger.switchEngine, replay the saved commands on the new engine
            for (String msg : diRegistry.getReplayMessageList(debugId)) {
                // Each saved message is sent synchronously, in stored order, before waiting for
                // DebuggerGo.
                debugClient.requestSync(msg);
            }

            // wait debugger
            DebuggerGo.wait(debugId);
        }
    }

}

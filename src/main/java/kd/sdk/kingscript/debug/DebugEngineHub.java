/*
 * Keeps, per debug id, the single engine currently being debugged and the last thread that touched
 * its WebSocket. Both sit in a hub object stored in DebugCache under the key debugId + "#engine".
 * AutoDebugEngineManager adds the engine when attaching and removes it when the engine closes.
 */
package kd.sdk.kingscript.debug;

import kd.sdk.kingscript.debug.cache.DebugCache;
import kd.sdk.kingscript.engine.KingScriptEngine;

/**
 * 缓存当前正在被调试的引擎
 */
public final class DebugEngineHub {

    private KingScriptEngine engine;
    private Thread lastWebSocketThread;

    /**
     * Drops the hub entry; since the hub is not DebugCacheable, the cache's removal listener only
     * logs it.
     */
    public static void removeCache(String debugId) {
        DebugCache.remove(debugId + "#engine");
    }

    /**
     * The class lock makes get-or-create of the hub atomic among addEngine callers, and the hub
     * lock then guards the slot. A slot holding a closed engine is overwritten; an open one is
     * refused.
     */
    static synchronized void addEngine(String debugId, KingScriptEngine engine) {
        DebugEngineHub hub = DebugCache.get(debugId + "#engine");
        if (hub == null) {
            hub = new DebugEngineHub();
            DebugCache.set(debugId + "#engine", hub);
        }
        synchronized (hub) {
            assert hub.engine != engine;
            if (hub.engine != null && !hub.engine.isClosed()) {
                throw new UnsupportedOperationException(
                        "[" + debugId + "] Can not attach more then one debug engine"
                                + ", previous active engine is: " + hub.engine
                );
            }
            hub.engine = engine;
        }
    }

    static void removeEngine(String debugId, KingScriptEngine engine) {
        DebugEngineHub hub = DebugCache.get(debugId + "#engine");
        if (hub != null) {
            synchronized (hub) {
                assert hub.engine == engine;
                hub.engine = null;
            }
        }
    }

    /**
     * Unsynchronized read that returns null when no hub exists or the slot is empty.
     */
    public static KingScriptEngine getEngine(String debugId) {
        DebugEngineHub hub = DebugCache.get(debugId + "#engine");
        return hub == null ? null : hub.engine;
    }

    public static Thread getWebSocketThread(String debugId) {
        DebugEngineHub hub = DebugCache.get(debugId + "#engine");
        return hub == null ? null : hub.lastWebSocketThread;
    }

    /**
     * Records the calling thread only if a hub already exists; it never creates one.
     */
    public static void setWebSocketThread(String debugId) {
        DebugEngineHub hub = DebugCache.get(debugId + "#engine");
        if (hub != null) {
            synchronized (hub) {
                hub.lastWebSocketThread = Thread.currentThread();
            }
        }
    }

    public static void removeWebSocketThread(String debugId) {
        DebugEngineHub hub = DebugCache.get(debugId + "#engine");
        if (hub != null) {
            synchronized (hub) {
                hub.lastWebSocketThread = null;
            }
        }
    }

}

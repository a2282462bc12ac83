/*
 * Creates GraalJSScriptEngine instances on top of polyglot Engines and counts how many script
 * engines use each Engine. Ordinary script engines share one Engine, which clearEngineCache
 * replaces. Each debug script engine gets its own Engine with the inspector bound to localhost,
 * and the inspector's WebSocket URL is captured from its startup output and handed to
 * ThreadValueCollector. createEngine increments an Engine's count and onClosed decrements it,
 * closing a non-current Engine when the count reaches zero. All script engines share one global
 * Bindings map and one HostAccess built from SdkHostAccess.SDK plus TypeMappings.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.SimpleBindings;

import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.types.mapping.TypeMappings;
import kd.sdk.kingscript.util.ThreadValueCollector;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;

final class InternalEngineFactory {

    // region member

    private static final SimpleBindings globalBinding = new SimpleBindings(Collections.synchronizedMap(new HashMap<>()));
    /**
     * Used only as the initial capacity of debugSharedEngineMap.
     */
    private static final int KEEP_MAX_DEBUG_SHARED_ENGINE = 0;
    /**
     * volatile so that a replacement made by clearEngineCache is visible to threads creating
     * shared script engines.
     */
    private static volatile Engine sharedEngine;
    /**
     * Keyed by Engine.toString(); onClosed finds entries by value, not by key.
     */
    private static Map<String, Engine> debugSharedEngineMap = new ConcurrentHashMap<>(KEEP_MAX_DEBUG_SHARED_ENGINE);
    /**
     * Reference count per Engine; resetSharedEngine and onClosed both lock on this map for their
     * updates.
     */
    private static Map<Engine, AtomicInteger> refCountMap = new ConcurrentHashMap<>();
    private static HostAccess sharedHostAccess = null;

    static {
        // Builds the first shared Engine when the class loads, before the shared HostAccess is
        // built.
        resetSharedEngine();

        HostAccess.Builder accessBuilder = HostAccess.newBuilder(SdkHostAccess.SDK);
        TypeMappings.setup(accessBuilder);
        sharedHostAccess = accessBuilder.build();
    }

    // endregion

    // region resetSharedEngine

    private static void resetSharedEngine() {
        sharedEngine = Engine.newBuilder()
                .allowExperimentalOptions(true)
                .build();
        // The new shared Engine starts at count zero, while the previous one keeps its entry and
        // is not closed here.
        synchronized (refCountMap) {
            refCountMap.put(sharedEngine, new AtomicInteger());
        }
    }

    // endregion

    // region clearEngineCache

    static void clearEngineCache() {
        resetSharedEngine();
    }

    // endregion

    // region getSharedHostAccess

    static HostAccess getSharedHostAccess() {
        return sharedHostAccess;
    }

    // endregion

    // region onClosed

    static void onClosed(Engine engine) {
        synchronized (refCountMap) {
            AtomicInteger refCount = refCountMap.get(engine);
            int count = refCount.decrementAndGet();
            // The current shared Engine is never closed, even at zero. For example, two script
            // engines on a debug Engine give it a count of 2; the first close leaves 1, and the
            // second reaches 0 and closes it.
            if (count == 0 && engine != sharedEngine) {
                if (debugSharedEngineMap.containsValue(engine)) {
                    // The outer size test skips taking the lock when the map is empty, and the
                    // inner one repeats the test under the lock.
                    if (debugSharedEngineMap.size() > 0) {
                        synchronized (debugSharedEngineMap) {
                            if (debugSharedEngineMap.size() > 0) {
                                // Iterates a copy of the keys so the matching entry can be removed
                                // without touching the live key set during the loop.
                                for (String key : new ArrayList<>(debugSharedEngineMap.keySet())) {
                                    Engine engineInMap = debugSharedEngineMap.get(key);
                                    if (engineInMap == engine) {
                                        engine.close();
                                        debugSharedEngineMap.remove(key);
                                        refCountMap.remove(engine);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // An Engine that is absent from the debug map, such as a replaced shared
                    // Engine, is closed directly.
                    engine.close();
                    refCountMap.remove(engine);
                }
            }
        }
    }

    // endregion

    // region create

    // engine from base pool
    public static GraalJSScriptEngine createSharedEngine(Context.Builder ctxBuilder) {
        return createEngine(sharedEngine, ctxBuilder);
    }

    public static GraalJSScriptEngine createDebugEngine(Context.Builder ctxBuilder, ScriptOptions options) {
        Engine.Builder engineBuilder = Engine.newBuilder();

        int port = options.getDebugOptions().getPort();
        // A negative port becomes 0 before it is placed in the address, e.g. -1 gives
        // "localhost:0".
        if (port < 0) {
            port = 0;
        }
        boolean secure = false;
        String inspect = "localhost:" + port;
        // Builds a 32-character path from a random UUID with its four dashes removed, so each
        // debug Engine gets a distinct endpoint path.
        String path = "/cosmic/kingscript/" + UUID.randomUUID().toString().replace("-", "");

        engineBuilder.option("inspect", inspect);
        engineBuilder.option("inspect.Secure", String.valueOf(secure));
        // With Suspend and WaitAttached off, building the Engine and running scripts do not wait
        // for a debugger to attach.
        engineBuilder.option("inspect.Suspend", "false");
        engineBuilder.option("inspect.WaitAttached", "false");
        engineBuilder.option("inspect.Path", path);

        Logs.getLogger().info("Debug KingScript: chrome://inspect");

        // inspector在创建Engine时把调试地址(Debugger listening on ws://...)输出到Engine的err流
        StringBuilder printed = new StringBuilder();
        AtomicBoolean building = new AtomicBoolean(true);
        // Every byte still goes to System.err; bytes written while building is true are also
        // appended to printed, each as one char.
        engineBuilder.err(new OutputStream() {
            @Override
            public void write(int b) {
                if (building.get()) {
                    printed.append((char) b);
                }
                System.err.write(b);
            }
        });
        Engine debugEngine = engineBuilder
                .allowExperimentalOptions(true)
                .build();
        // Capture stops once build returns, so later error output from the Engine is not scanned.
        building.set(false);
        Matcher wsUrl = Pattern.compile("ws://\\S+").matcher(printed);
        if (wsUrl.find() && ThreadValueCollector.get() != null) {
            ThreadValueCollector.get().setValue(wsUrl.group());
        }

        // Registered so that onClosed can recognise this Engine and close it when its count drops
        // to zero.
        debugSharedEngineMap.put(debugEngine.toString(), debugEngine);

        return createEngine(debugEngine, ctxBuilder);
    }

    private static String getDevtoolsAddress(boolean secure, String inspect, String path) {
        return "devtools://devtools/bundled/js_app.html?" + (secure ? "wss" : "ws") + "=" + inspect + path;
    }

    private static GraalJSScriptEngine createEngine(Engine engine, Context.Builder ctxBuilder) {
        GraalJSScriptEngine scriptEngine = GraalJSScriptEngine.create(engine, ctxBuilder);
        scriptEngine.setBindings(globalBinding, ScriptContext.GLOBAL_SCOPE);// 使globalBinding适用于所有引擎

        // computeIfAbsent covers debug Engines, which have no count entry yet. Each script engine
        // adds one reference, and onClosed takes it back.
        AtomicInteger refCount = refCountMap.computeIfAbsent(engine, k -> new AtomicInteger());
        refCount.incrementAndGet();
        return scriptEngine;
    }

    // endregion
}

/*
 * Exercises the named engine pool. Each test gets a pool by name and initializes it with sizes, an
 * options customizer and a free-time limit. It borrows engines with acquire, hands them back with
 * close, and ends with destroy so the name can be used again. Free, active and total sizes trace
 * how the pool grows to its maximum, blocks a borrower when full, resets returned engines, and
 * drops engines that were force-closed or free too long.
 */
package kd.sdk.kingscript.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.lib.LibModule;

import org.junit.jupiter.api.Test;

class KingScriptEnginePoolTest {

    /**
     * Builds a pool whose engines all carry the in-memory module pm and keep comments when
     * translating; recreateAfterFreeTS is the free-time limit that the cleaner test cuts to 300.
     */
    private static KingScriptEnginePool pool(String name, int initSize, int maxSize, long recreateAfterFreeTS) {
        KingScriptEnginePool pool = KingScriptEnginePool.get(name);
        pool.initialize(initSize, maxSize, options -> {
            options.addModule(LibModule.ofMemory("pm", Map.of("a.ts", "export const a: number = 7;")));
            options.getTranslationOptions().setComments(true);
        }, false, recreateAfterFreeTS);
        return pool;
    }

    @Test
    void poolServesAndTakesBackEngines() throws Exception {
        // The free-time limit is far above the test's run time, so no free engine ages out while
        // the sizes are checked.
        KingScriptEnginePool pool = pool("serve", 1, 2, 72720000);
        try {
            assertEquals(1, pool.getFreeSize());
            KingScriptEngine first = pool.acquire();
            assertEquals(7, ((Map<?, ?>) first.evalPath("pm/a.ts")).get("a"));
            assertTrue(first.ts2js("/* kept */ let b: number = 1;").contains("/* kept */"));
            assertEquals(1, pool.getActiveSize());
            KingScriptEngine second = pool.acquire();
            assertEquals(2, pool.getTotalSize());

            // With both engines out and the maximum of 2 reached, this acquire blocks. The 300 ms
            // sleep shows it is still waiting, and closing second is what lets it finish.
            CompletableFuture<KingScriptEngine> waiting = CompletableFuture.supplyAsync(pool::acquire);
            Thread.sleep(300);
            assertFalse(waiting.isDone());
            second.close();
            KingScriptEngine third = waiting.get(30, TimeUnit.SECONDS);
            assertEquals(2, pool.getActiveSize());

            ((KingScriptEngineProxy) third).forceClose();
            first.close();
            assertEquals(1, pool.getFreeSize());
        } finally {
            pool.destroy();
        }
        // destroy also removes the name from the pool registry.
        assertFalse(KingScriptEnginePool.getNameSet(false).contains("serve"));
    }

    @Test
    void returnedEngineIsCleanForTheNextBorrower() {
        KingScriptEnginePool pool = pool("clean", 1, 1, 72720000);
        try {
            KingScriptEngine engine = pool.acquire();
            engine.getBindings().put("left", 1);
            // The next borrower can put the same const again, so a returned engine comes back with
            // fresh bindings.
            engine.getBindings().putConst("key", 1);
            engine.close();
            KingScriptEngine next = pool.acquire();
            assertFalse(next.getBindings().has("left"));
            next.getBindings().putConst("key", 2);
            assertEquals(2, (int) next.getBindings().get("key"));
            next.close();
        } finally {
            pool.destroy();
        }
    }

    @Test
    void debugPoolEnginesHaveTheInspector() {
        KingScriptEnginePool pool = KingScriptEnginePool.getDebug("debug");
        pool.initialize(1, 1, null);
        try (KingScriptEngine engine = pool.acquire()) {
            assertTrue(engine.isDebuggable());
            assertTrue(engine.getDebugUrl().startsWith("ws://"), engine.getDebugUrl());
        } finally {
            pool.destroy();
        }
    }

    @Test
    void cleanerClosesLongFreeEnginesAboveInitSize() throws InterruptedException {
        KingScriptEnginePool pool = pool("cleaner", 1, 2, 300);
        try {
            KingScriptEngine a = pool.acquire();
            KingScriptEngine b = pool.acquire();
            a.close();
            b.close();
            assertEquals(2, pool.getFreeSize());
            // Polls for at most 100 × 50 ms = 5 s until the 300 ms free limit lets the cleaner
            // close the engine above initSize 1; the engine within initSize stays.
            for (int i = 0; i < 100 && pool.getFreeSize() > 1; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, pool.getFreeSize());
        } finally {
            pool.destroy();
        }
    }

    @Test
    void failedInitializeCanBeRetried() {
        KingScriptEnginePool pool = KingScriptEnginePool.get("retry");
        // The customizer's exception surfaces from initialize; destroy then resets the pool, so a
        // second initialize with no customizer succeeds.
        assertThrows(IllegalStateException.class, () -> pool.initialize(1, 1, options -> {
            throw new IllegalStateException("bad options");
        }));
        pool.destroy();
        pool.initialize(1, 1, null);
        assertTrue(pool.isInitialized());
        pool.destroy();
    }
}

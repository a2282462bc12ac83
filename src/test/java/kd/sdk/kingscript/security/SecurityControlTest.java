/*
 * Checks the script security controls. The default controller limits host class lookup through
 * $.type, and an IgnoreSecurityCheck scope or UnlimitSecurityController lifts that limit. A
 * statement limit stops and closes only the engine that hits it, and a literal $.type in evaluated
 * content is refused. An evaluation timeout ends the run but leaves the engine usable. Every
 * engine comes from one helper that adds the in-memory module sec and, when one is given, a
 * controller; several tests share defaultEngine.
 */
package kd.sdk.kingscript.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.exception.ScriptSecurityException;
import kd.sdk.kingscript.exception.ScriptTimeoutException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.pool.KingScriptEnginePool;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityControlTest {

    /**
     * sys.ts needs java.lang.System, which the default controller refuses; list.ts uses
     * java.util.ArrayList, which it allows; loop.ts never ends and feeds the limit and timeout
     * tests.
     */
    private static final Map<String, String> SCRIPTS = Map.of(
            "sys.ts", "export const sep: string = $.type('java.lang.System').lineSeparator();",
            "list.ts", "export const size: number = new ($.type('java.util.ArrayList'))().size();",
            "loop.ts", "for (;;) {}");

    private static KingScriptEngine defaultEngine;

    @BeforeAll
    static void createEngine() {
        defaultEngine = engine(null);
    }

    @AfterAll
    static void closeEngine() {
        defaultEngine.close();
    }

    /**
     * A null controller leaves the engine's default controller in place.
     */
    private static KingScriptEngine engine(SecurityController securityController) {
        return KingScriptEngine.create(options -> {
            options.addModule(LibModule.ofMemory("sec", SCRIPTS));
            if (securityController != null) {
                options.setSecurityController(securityController);
            }
        });
    }

    @Test
    void hostClassLookup() {
        ScriptException e = assertThrows(ScriptException.class, () -> defaultEngine.evalPath("sec/sys.ts"));
        assertTrue(e.getMessage().contains("java.lang.System"), e.getMessage());
        assertEquals(0, ((Map<?, ?>) defaultEngine.evalPath("sec/list.ts")).get("size"));
        // Inside the scope the same script may load System; try-with-resources ends the scope.
        try (IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()) {
            assertEquals(System.lineSeparator(), ((Map<?, ?>) defaultEngine.evalPath("sec/sys.ts")).get("sep"));
        }
        try (KingScriptEngine unlimited = engine(UnlimitSecurityController.INSTANCE)) {
            assertEquals(System.lineSeparator(), ((Map<?, ?>) unlimited.evalPath("sec/sys.ts")).get("sep"));
        }
    }

    @Test
    void ignoreScopeStaysOnItsThread() throws InterruptedException {
        // Starts as true, so only the child thread's own check can turn it false; the false result
        // shows the ignore flag does not carry to another thread.
        boolean[] ignored = {true};
        Thread child;
        try (IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()) {
            child = new Thread(() -> ignored[0] = IgnoreSecurityCheck.isIgnoreSecurityCheck());
        }
        child.start();
        child.join();
        assertFalse(ignored[0]);
    }

    @Test
    void statementLimitStopClosesOnlyThatEngine() {
        // One controller instance is shared by several engines, to show that stopping one engine
        // does not stop the others.
        SecurityController limited = new DefaultSecurityController() {
            @Override
            public long getLimitMaxStatements() {
                return 1000;
            }
        };
        try (KingScriptEngine first = engine(limited); KingScriptEngine second = engine(limited);
             KingScriptEngine unlimited = engine(UnlimitSecurityController.INSTANCE)) {
            for (KingScriptEngine engine : new KingScriptEngine[]{first, second}) {
                // Each limited engine hits the 1000-statement cap on the endless loop and is
                // closed by it. After that it refuses any further eval with "Engine has closed.".
                ScriptException e = assertThrows(ScriptException.class, () -> engine.evalPath("sec/loop.ts"));
                assertTrue(e.getMessage().contains("Statement count limit"), e.getMessage());
                assertTrue(engine.isClosed());
                assertEquals("Engine has closed.", assertThrows(ScriptException.class, () -> engine.evalPath("sec/list.ts")).getMessage());
            }
            assertEquals(0, ((Map<?, ?>) unlimited.evalPath("sec/list.ts")).get("size"));
        }

        KingScriptEnginePool pool = KingScriptEnginePool.get("limited");
        pool.initialize(1, 1, options -> {
            options.addModule(LibModule.ofMemory("sec", SCRIPTS));
            options.setSecurityController(limited);
        });
        try {
            // In a pool of size 1 the stopped engine goes back closed, and the next acquire still
            // gets an engine that runs.
            KingScriptEngine stopped = pool.acquire();
            assertThrows(ScriptException.class, () -> stopped.evalPath("sec/loop.ts"));
            stopped.close();
            try (KingScriptEngine next = pool.acquire()) {
                assertEquals(0, ((Map<?, ?>) next.evalPath("sec/list.ts")).get("size"));
            }
        } finally {
            pool.destroy();
        }
    }

    @Test
    void constructorTypeOfEvalContentIsRefused() {
        // evalJavaScript content that names a class in $.type is rejected with a
        // ScriptSecurityException. Its message quotes the call and gives an @line position.
        ScriptSecurityException e = assertThrows(ScriptSecurityException.class,
                () -> defaultEngine.evalJavaScript("const a = 1;\nconst L = $.type('java.util.ArrayList');"));
        assertTrue(e.getMessage().contains("$.type('java.util.ArrayList')") && e.getMessage().contains("@line "), e.getMessage());
    }

    @Test
    void scriptEvalTimeoutAndTheEngineGoesOn() {
        SecurityController timed = new DefaultSecurityController() {
            @Override
            public long getScriptEvalTimeout() {
                return 300;
            }
        };
        try (KingScriptEngine engine = engine(timed)) {
            // The 300 ms limit ends the endless loop with a ScriptTimeoutException naming the
            // limit. Unlike the statement limit, it leaves the engine open, and list.ts still
            // evaluates afterwards.
            ScriptTimeoutException e = assertThrows(ScriptTimeoutException.class, () -> engine.evalPath("sec/loop.ts"));
            assertTrue(e.getMessage().startsWith("KingScript execute timeout(>300ms)"), e.getMessage());
            assertEquals(0, ((Map<?, ?>) engine.evalPath("sec/list.ts")).get("size"));
        }
    }
}

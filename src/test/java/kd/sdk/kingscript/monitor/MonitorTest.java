/*
 * Tests the monitoring features: probe counting, per-call and host-task timeouts, preheating of
 * timeout configs, and cost statistics with a log reporter. One engine, closed after all cases,
 * has a Db bound as "db". Script calls on Db touch probe items, so the configured limits are
 * checked both inside evaluations and between explicit enter and leave calls. The probe loop cases
 * open the loop scope while the engine is entered on the test thread, then release it in finally.
 */
package kd.sdk.kingscript.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.LimitExceededException;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.monitor.cost.EngineCostType;
import kd.sdk.kingscript.monitor.cost.probe.Probe;
import kd.sdk.kingscript.monitor.cost.probe.ProbeLoop;
import kd.sdk.kingscript.monitor.report.LogReporter;
import kd.sdk.kingscript.monitor.report.ReportService;
import kd.sdk.kingscript.monitor.stat.Stat;
import kd.sdk.kingscript.monitor.timeout.ApiCallTimeoutException;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;
import kd.sdk.kingscript.monitor.timeout.service.TimeoutConfig;
import kd.sdk.kingscript.monitor.timeout.service.TimeoutConfigService;
import kd.sdk.kingscript.thread.host.InterruptHostThreadSafePoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The probe items "db" (maxTimes 2), "loopdb" (not in loops), "lazydb" (maxTimes 1, checked at leave) and the account
 * ("local") items "acctdb" and "acctloop" come from the surefire configuration.
 */
class MonitorTest {

    public static class Db {
        public void query() {
            // Counts one call of the "db" probe item, whose configured maxTimes is 2.
            Probe.touch("db");
        }

        public void touch(String name) {
            // Touches any probe item by name, so a script can reach every configured item through
            // one binding.
            Probe.touch(name);
        }
    }

    public static class CountedConfig implements TimeoutConfig {
        /**
         * Static, so preheat calls are counted no matter which instance the config service
         * creates.
         */
        static int preheated;

        public void preheat() {
            preheated++;
        }
    }

    private static KingScriptEngine engine;

    @BeforeAll
    static void createEngine() {
        engine = KingScriptEngine.create();
        engine.getBindings().put("db", new Db());
    }

    @AfterAll
    static void closeEngine() {
        engine.close();
    }

    @Test
    void javaCallTimeout() throws InterruptedException {
        // With a 20 ms limit and a 50 ms sleep, the next probe touch throws
        // ApiCallTimeoutException. Closing the checker clears it for the thread, so get() then
        // returns null.
        try (TimeoutChecker checker = TimeoutChecker.setupJavaCall(20)) {
            Thread.sleep(50);
            assertThrows(ApiCallTimeoutException.class, () -> Probe.touch("any"));
        }
        assertEquals(null, TimeoutChecker.get());
    }

    @Test
    void hostTaskTimeoutReachesTheCaller() throws InterruptedException {
        CountDownLatch interrupted = new CountDownLatch(1);
        // The task sleeps far beyond the 50 ms limit. The caller gets TimeoutException, and the
        // task's thread is interrupted, which the latch observes within 5 seconds.
        assertThrows(TimeoutException.class, () -> InterruptHostThreadSafePoint.execute(() -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
            return null;
        }, 50, TimeUnit.MILLISECONDS));
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }

    @Test
    void configuredTimeoutConfigsArePreheated() {
        // The property names this test's config class and is cleared in finally, so other tests do
        // not preheat it. preheat must call it once.
        System.setProperty(TimeoutConfigService.TIMEOUT_CONFIG, CountedConfig.class.getName());
        try {
            TimeoutConfigService.preheat();
        } finally {
            System.clearProperty(TimeoutConfigService.TIMEOUT_CONFIG);
        }
        assertEquals(1, CountedConfig.preheated);
    }

    @Test
    void probeLimitsCallsFromScripts() {
        // Two queries fit the limit of 2. In a new evaluation three exceed it, with the message
        // "(3>2)". The first evaluation's calls do not count against the second.
        engine.evalJavaScript("db.query(); db.query();");
        ScriptException e = assertThrows(ScriptException.class, () -> engine.evalJavaScript("db.query(); db.query(); db.query();"));
        assertTrue(e.getMessage().contains("Calling \"db\" exceeded the limit (3>2)."), e.getMessage());

        // The engine is entered so the probe calls below run outside a script. The first loop
        // check passes because nothing has been touched in the loop yet. After loopdb is touched,
        // the check throws.
        engine.enter();
        try (ProbeLoop loop = Probe.loop()) {
            loop.checkLoopAccess();
            LimitExceededException le = assertThrows(LimitExceededException.class, () -> {
                Probe.touch("loopdb");
                loop.checkLoopAccess();
            });
            assertTrue(le.getMessage().contains("Not allow access the resources of \"loopdb\" in loop"), le.getMessage());
        } finally {
            engine.leave();
        }
    }

    @Test
    void leaveTimeLimitReleasesTheEngineLock() throws Exception {
        // lazydb allows one call and is checked at leave, so the second touch fails only as the
        // evaluation ends. Another thread must still get the engine within 30 seconds, showing the
        // lock was released despite the failure.
        LimitExceededException e = assertThrows(LimitExceededException.class, () -> engine.evalJavaScript("db.touch('lazydb'); db.touch('lazydb');"));
        assertTrue(e.getMessage().contains("\"lazydb\""), e.getMessage());
        CompletableFuture<Object> other = CompletableFuture.supplyAsync(() -> ((Map<?, ?>) engine.eval("export const v = 42;")).get("v"));
        assertEquals(42, other.get(30, TimeUnit.SECONDS));
    }

    @Test
    void probeItemsOfTheAccount() {
        // These items belong to the account "local", which the default AccountProvider returns.
        // Two calls against a limit of 1 give "(2>1)".
        LimitExceededException e = assertThrows(LimitExceededException.class, () -> engine.evalJavaScript("db.touch('acctdb'); db.touch('acctdb');"));
        assertTrue(e.getMessage().contains("Calling \"acctdb\" exceeded the limit (2>1)."), e.getMessage());

        engine.enter();
        try (ProbeLoop loop = Probe.loop()) {
            e = assertThrows(LimitExceededException.class, () -> {
                Probe.touch("acctloop");
                loop.checkLoopAccess();
            });
            assertTrue(e.getMessage().contains("Not allow access the resources of \"acctloop\" in loop"), e.getMessage());
        } finally {
            engine.leave();
        }
    }

    @Test
    void costStatisticsAndReports() throws InterruptedException {
        // LogReporter is chosen with a 100 ms interval, and System.err is captured for its output.
        // The loop waits up to 100 times every 20 ms for engine_eval to appear in the aggregated
        // statistics. System.err is restored in finally before the text is checked.
        System.setProperty(ReportService.REPORTERS, LogReporter.class.getName());
        System.setProperty(ReportService.INTERVAL, "100");
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
        try {
            ReportService.start();
            engine.evalJavaScript("export const v = 1;");
            for (int i = 0; i < 100 && !Stat.getTotalStatAggregated().containsKey(EngineCostType.engine_eval.name()); i++) {
                Thread.sleep(20);
            }
            assertTrue(Stat.getTotalStatAggregated().containsKey(EngineCostType.engine_eval.name()));
            Stat.log();
            ReportService.stop();
        } finally {
            System.setErr(err);
        }
        String text = logged.toString(StandardCharsets.UTF_8);
        // The logged text must contain both the reporter's class name and the engine_eval cost
        // name.
        assertTrue(text.contains(LogReporter.class.getName()) && text.contains(EngineCostType.engine_eval.name()), text);
    }
}

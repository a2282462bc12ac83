/*
 * Tests the debugging path end to end. It covers the inspector websocket of a debug-enabled
 * engine, a two-round session driven through DebugServerEndpoint, keep-alive expiry, forwarding
 * through RemoteDebugClient, a failed attach, and expiry in ExpiringCache. Messages pushed by the
 * endpoint are collected in a concurrent list. Tests wait on that list with a polling helper that
 * removes each message it matches, so a later wait for the same method can only match a newer
 * message. The debug session depends on the order of its requests: prepare before the script runs,
 * the breakpoint answered before Debugger.ready, and Debugger.go in the second round.
 */
package kd.sdk.kingscript.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.debug.cache.expiring.ExpiringCache;
import kd.sdk.kingscript.debug.cache.expiring.RemovalCause;
import kd.sdk.kingscript.debug.client.DebugClient;
import kd.sdk.kingscript.debug.client.LocalDebugClient;
import kd.sdk.kingscript.debug.client.inspect.domain.Debugger;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPrepare;
import kd.sdk.kingscript.debug.client.remote.RemoteDebugClient;
import kd.sdk.kingscript.debug.endpoint.DebugServerEndpoint;
import kd.sdk.kingscript.debug.ws.WsClientImpl;
import kd.sdk.kingscript.debug.ws.registry.WsClientRegistry;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.lib.LibModule;

import org.junit.jupiter.api.Test;

class DebuggerTest {

    /**
     * Zero-based script lines: 0 sets a=1, 1 computes b, 2 computes c, 3 exports it. Left alone
     * the result is (1+1)*10 = 20.
     */
    private static final String MAIN = "let a: number = 1;\n"
            + "let b: number = a + 1;\n"
            + "let c: number = b * 10;\n"
            + "export const result = c;";

    /**
     * Each engine gets the in-memory module "dbg", so the path "dbg/main.ts" resolves. The flag
     * decides whether the inspector is enabled.
     */
    private static KingScriptEngine engine(boolean debug) {
        return KingScriptEngine.create(options -> {
            options.getDebugOptions().setEnabled(debug);
            options.getDebugOptions().setPort(0);
            options.addModule(LibModule.ofMemory("dbg", Map.of("main.ts", MAIN)));
        });
    }

    /**
     * Polls up to 600 times with 50 ms sleeps, about 30 seconds in total, and scans the whole list
     * on each pass. The copy-on-write list lets this removal and other threads' additions happen
     * while the list is being iterated. If nothing matches, the AssertionError shows what arrived
     * instead.
     */
    private static JSONObject await(List<String> messages, Predicate<JSONObject> match) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (String msg : messages) {
                JSONObject json = JSONObject.parseObject(msg);
                if (match.test(json)) {
                    messages.remove(msg);
                    return json;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such message in " + messages);
    }

    private static Predicate<JSONObject> method(String method) {
        return json -> method.equals(json.getString("method"));
    }

    /**
     * Matches the reply to request id only when it carries a result key; a reply with that id but
     * no result is ignored.
     */
    private static Predicate<JSONObject> response(long id) {
        return json -> json.getLongValue("id") == id && json.containsKey("result");
    }

    @Test
    void inspectorListensAtTheDebugUrl() throws Exception {
        try (KingScriptEngine engine = engine(true)) {
            assertTrue(engine.getDebugUrl().matches("ws://[^/]+:\\d+/cosmic/kingscript/\\w+"), engine.getDebugUrl());
            List<String> received = new CopyOnWriteArrayList<>();
            WsClientImpl client = new WsClientImpl("plain", engine.getDebugUrl(), received::add);
            client.connect();
            client.send("{\"id\":1,\"method\":\"Runtime.enable\"}");
            assertEquals("{}", await(received, response(1)).getString("result"));
            client.disconnect();
        }
    }

    /**
     * Runs the script on another thread, because it blocks at breakpoints while this thread drives
     * the debugger. The engine is closed whether the evaluation succeeds or fails.
     */
    private static CompletableFuture<Object> runScript(AutoDebugEngineManager manager) {
        return CompletableFuture.supplyAsync(() -> {
            KingScriptEngine engine = manager.getEngine("dbg/main.ts");
            try {
                return ((Map<?, ?>) engine.evalPath("dbg/main.ts")).get("result");
            } finally {
                engine.close();
            }
        });
    }

    /**
     * Line number of the top call frame, zero-based like the lineNumber sent in
     * setBreakpointByUrl.
     */
    private static int pausedLine(JSONObject paused) {
        return paused.getJSONObject("params").getJSONArray("callFrames").getJSONObject(0).getJSONObject("location").getIntValue("lineNumber");
    }

    @Test
    void fullDebugSessionInTwoRounds() throws Exception {
        List<String> pushed = new CopyOnWriteArrayList<>();
        DebugServerEndpoint endpoint = new DebugServerEndpoint(pushed::add);
        String debugId = "session-1";
        // The prepare request names the same pool and script path as this manager. The next run of
        // dbg/main.ts depends on that to come from the debug-enabled supplier and wait for the
        // debugger.
        AutoDebugEngineManager manager = new AutoDebugEngineManager("dbgpool", () -> engine(false), () -> engine(true));
        endpoint.request(debugId, DebuggerPrepare.create("dbgpool", "dbg/main.ts"));

        CompletableFuture<Object> run = runScript(manager);
        // The script has started but waits. Setup commands are sent only after Debugger.prepared
        // arrives.
        await(pushed, method("Debugger.prepared"));
        endpoint.request(debugId, "{\"id\":1,\"method\":\"Runtime.enable\"}");
        endpoint.request(debugId, "{\"id\":2,\"method\":\"Debugger.enable\"}");
        endpoint.request(debugId, "{\"id\":3,\"method\":\"Runtime.runIfWaitingForDebugger\"}");
        endpoint.request(debugId, "{\"id\":4,\"method\":\"Debugger.setBreakpointByUrl\",\"params\":{\"url\":\"dbg/main.ts\",\"lineNumber\":1}}");
        await(pushed, response(4));
        endpoint.request(debugId, "{\"id\":5,\"method\":\"Debugger.ready\"}");
        await(pushed, method("Debugger.evalBegan"));
        // evalBegan, scriptParsed and paused are awaited in the order the session produces them.
        // The scriptId is kept for getScriptSource.
        String scriptId = await(pushed, method("Debugger.scriptParsed")).getJSONObject("params").getString("scriptId");
        JSONObject paused = await(pushed, method("Debugger.paused"));
        assertEquals(1, pausedLine(paused));
        // The debugging info for the path includes the user name, which the default
        // AccountProvider takes from the user.name property.
        assertTrue(DebugServerEndpoint.getDebuggingInfo("dbg/main.ts").contains(System.getProperty("user.name")));
        JSONObject frame = paused.getJSONObject("params").getJSONArray("callFrames").getJSONObject(0);
        String callFrameId = frame.getString("callFrameId");

        endpoint.request(debugId, "{\"id\":6,\"method\":\"Debugger.evaluateOnCallFrame\",\"params\":{\"callFrameId\":\""
                + callFrameId + "\",\"expression\":\"a + 41\"}}");
        assertEquals(42, await(pushed, response(6)).getJSONObject("result").getJSONObject("result").getIntValue("value"));
        endpoint.request(debugId, "{\"id\":7,\"method\":\"Debugger.getScriptSource\",\"params\":{\"scriptId\":\"" + scriptId + "\"}}");
        assertTrue(await(pushed, response(7)).getJSONObject("result").getString("scriptSource").contains("a + 1"));
        // echoCommand and setPauseOnExceptions are only checked for a reply with a result.
        endpoint.request(debugId, "{\"id\":8,\"method\":\"Debugger.echoCommand\",\"params\":{\"echo\":false}}");
        await(pushed, response(8));
        endpoint.request(debugId, "{\"id\":9,\"method\":\"Debugger.setPauseOnExceptions\",\"params\":{\"state\":\"none\"}}");
        await(pushed, response(9));

        // variables through the SDK's own debugger domain
        Debugger debugger = DebugClient.getOrCreate(debugId).getDebugger();
        String scopes = frame.getJSONArray("scopeChain").toJSONString();
        // Reads the variables of the first scope in the chain by its objectId. The scopes text is
        // used only in the failure message.
        String properties = debugger.getProperties(frame.getJSONArray("scopeChain").getJSONObject(0).getJSONObject("object").getString("objectId"));
        assertTrue(properties.contains("\"name\":\"a\""), properties + " " + scopes);
        // Sets a to 5 in scope 0 of the paused frame. Then b = 6 and c = 60, which is why round
        // one returns 60 instead of 20.
        String set = debugger.setVariableValue(callFrameId, 0, "a", 5);
        assertTrue(set.contains("\"result\""), set);

        endpoint.request(debugId, "{\"id\":10,\"method\":\"Debugger.stepOver\"}");
        assertEquals(2, pausedLine(await(pushed, method("Debugger.paused"))));
        endpoint.request(debugId, "{\"id\":11,\"method\":\"Debugger.resume\"}");
        await(pushed, method("Debugger.evalEnded"));
        assertEquals(60, run.get(60, TimeUnit.SECONDS));

        // round 2: a new engine gets the saved setup replayed and waits for Debugger.go
        run = runScript(manager);
        // The new engine answers the saved setBreakpointByUrl again under id 4. This wait confirms
        // the setup was replayed before Debugger.go starts execution.
        await(pushed, json -> json.getLongValue("id") == 4 && json.containsKey("result"));
        endpoint.request(debugId, "{\"id\":12,\"method\":\"Debugger.go\"}");
        paused = await(pushed, method("Debugger.paused"));
        // Round two stops at the same replayed breakpoint. a is not changed this time, so the run
        // returns 20.
        assertEquals(1, pausedLine(paused));
        // a location without its optional column
        String pausedScriptId = paused.getJSONObject("params").getJSONArray("callFrames").getJSONObject(0).getJSONObject("location").getString("scriptId");
        // The location has lineNumber 0 but no columnNumber. Only the presence of a breakpointId
        // is checked.
        endpoint.request(debugId, "{\"id\":15,\"method\":\"Debugger.setBreakpoint\",\"params\":{\"location\":{\"scriptId\":\""
                + pausedScriptId + "\",\"lineNumber\":0}}}");
        assertTrue(await(pushed, response(15)).getJSONObject("result").containsKey("breakpointId"));
        endpoint.request(debugId, "{\"id\":13,\"method\":\"Debugger.resume\"}");
        assertEquals(20, run.get(60, TimeUnit.SECONDS));

        endpoint.request(debugId, "{\"id\":14,\"method\":\"Debugger.disable\"}");
        // After Debugger.disable, no debugging info remains for the path.
        assertEquals(null, DebugServerEndpoint.getDebuggingInfo("dbg/main.ts"));
    }

    @Test
    void keepAliveAndIdleSessionDisabled() throws Exception {
        List<String> pushed = new CopyOnWriteArrayList<>();
        DebugServerEndpoint endpoint = new DebugServerEndpoint(pushed::add);
        String debugId = "alive-1";
        endpoint.request(debugId, "{\"id\":1,\"method\":\"Debugger.keepAlive\",\"params\":{\"timeout\":200}}");
        assertEquals("200", await(pushed, response(1)).getJSONObject("result").getString("timeout"));
        for (int i = 0; i < 300 && !DebuggerDisable.isDisabled(debugId); i++) {
            Thread.sleep(50);
        }
        assertTrue(DebuggerDisable.isDisabled(debugId));
    }

    @Test
    void commandsReachTheNodeHoldingTheEngine() throws Exception {
        try (KingScriptEngine engine = engine(true)) {
            String debugId = "forward-1";
            LocalDebugClient local = (LocalDebugClient) DebugClient.getOrCreate(debugId, new CopyOnWriteArrayList<String>()::add);
            local.connect(engine.getDebugUrl());
            // Registers the debug id with the engine's URL and this instance's IP.
            // RemoteDebugClient, given only the debug id, must reach the local client through this
            // entry; its synchronous reply is the raw response text.
            WsClientRegistry.get().register(debugId, engine.getDebugUrl(), AccountProvider.get().getInstanceIp());
            try {
                String answer = new RemoteDebugClient(debugId).requestSync("{\"id\":1,\"method\":\"Runtime.enable\"}");
                assertTrue(answer.contains("\"result\":{}"), answer);
            } finally {
                local.disconnect();
            }
        }
    }

    @Test
    void failedAttachReturnsTheDebugEngine() {
        DebugServerEndpoint endpoint = new DebugServerEndpoint(new CopyOnWriteArrayList<String>()::add);
        endpoint.request("attach-1", DebuggerPrepare.create("attachpool", "dbg/main.ts"));
        List<KingScriptEngine> created = new CopyOnWriteArrayList<>();
        // an engine without the inspector: attaching the debugger to it fails
        AutoDebugEngineManager manager = new AutoDebugEngineManager("attachpool", () -> engine(false), () -> {
            created.add(engine(false));
            return created.get(created.size() - 1);
        });
        assertThrows(RuntimeException.class, () -> manager.getEngine("dbg/main.ts"));
        assertTrue(created.get(0).isClosed());
    }

    @Test
    void expiredEntryIsGoneBeforeTheSweep() throws InterruptedException {
        List<RemovalCause> causes = new CopyOnWriteArrayList<>();
        ExpiringCache<String, String> cache = ExpiringCache.createLocal(1, TimeUnit.HOURS);
        cache.setRemovalListener((key, value, cause) -> causes.add(cause));
        cache.set("k", "v");
        // the sweeper now waits for the default timeout
        Thread.sleep(50);
        cache.setTimeout("k", 1, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
        assertNull(cache.get("k"));
        cache.set("k", "w");
        assertEquals(List.of(RemovalCause.EXPIRED), causes);
        cache.close();
    }
}

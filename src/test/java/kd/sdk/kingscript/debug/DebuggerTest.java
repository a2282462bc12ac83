package kd.sdk.kingscript.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPrepare;
import kd.sdk.kingscript.debug.endpoint.DebugServerEndpoint;
import kd.sdk.kingscript.debug.ws.WsClientImpl;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.lib.LibModule;

import org.junit.jupiter.api.Test;

class DebuggerTest {

    private static final String MAIN = "let a: number = 1;\n"
            + "let b: number = a + 1;\n"
            + "let c: number = b * 10;\n"
            + "export const result = c;";

    private static KingScriptEngine engine(boolean debug) {
        return KingScriptEngine.create(options -> {
            options.getDebugOptions().setEnabled(debug);
            options.getDebugOptions().setPort(0);
            options.addModule(LibModule.ofMemory("dbg", Map.of("main.ts", MAIN)));
        });
    }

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

    @Test
    void fullDebugSession() throws Exception {
        List<String> pushed = new CopyOnWriteArrayList<>();
        DebugServerEndpoint endpoint = new DebugServerEndpoint(pushed::add);
        String debugId = "session-1";
        endpoint.request(debugId, DebuggerPrepare.create("dbgpool", "dbg/main.ts"));

        CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> {
            KingScriptEngine engine = new AutoDebugEngineManager("dbgpool", () -> engine(false), () -> engine(true)).getEngine("dbg/main.ts");
            try {
                return ((Map<?, ?>) engine.evalPath("dbg/main.ts")).get("result");
            } finally {
                engine.close();
            }
        });
        await(pushed, method("Debugger.prepared"));
        endpoint.request(debugId, "{\"id\":1,\"method\":\"Runtime.enable\"}");
        endpoint.request(debugId, "{\"id\":2,\"method\":\"Debugger.enable\"}");
        endpoint.request(debugId, "{\"id\":3,\"method\":\"Runtime.runIfWaitingForDebugger\"}");
        endpoint.request(debugId, "{\"id\":4,\"method\":\"Debugger.setBreakpointByUrl\",\"params\":{\"url\":\"dbg/main.ts\",\"lineNumber\":1}}");
        endpoint.request(debugId, "{\"id\":5,\"method\":\"Debugger.ready\"}");
        await(pushed, method("Debugger.evalBegan"));
        JSONObject paused = await(pushed, method("Debugger.paused"));
        JSONObject frame = paused.getJSONObject("params").getJSONArray("callFrames").getJSONObject(0);
        assertEquals(1, frame.getJSONObject("location").getIntValue("lineNumber"));
        assertTrue(DebugServerEndpoint.getDebuggingInfo("dbg/main.ts").contains(System.getProperty("user.name")));

        endpoint.request(debugId, "{\"id\":6,\"method\":\"Debugger.evaluateOnCallFrame\",\"params\":{\"callFrameId\":\""
                + frame.getString("callFrameId") + "\",\"expression\":\"a + 41\"}}");
        assertEquals(42, await(pushed, response(6)).getJSONObject("result").getJSONObject("result").getIntValue("value"));
        endpoint.request(debugId, "{\"id\":7,\"method\":\"Debugger.stepOver\"}");
        assertEquals(2, await(pushed, method("Debugger.paused")).getJSONObject("params").getJSONArray("callFrames")
                .getJSONObject(0).getJSONObject("location").getIntValue("lineNumber"));
        endpoint.request(debugId, "{\"id\":8,\"method\":\"Debugger.resume\"}");
        await(pushed, method("Debugger.evalEnded"));
        assertEquals(20, run.get(60, TimeUnit.SECONDS));
        endpoint.request(debugId, "{\"id\":9,\"method\":\"Debugger.disable\"}");
        assertEquals(null, DebugServerEndpoint.getDebuggingInfo("dbg/main.ts"));
    }
}

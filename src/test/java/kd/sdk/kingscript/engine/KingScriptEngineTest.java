/*
 * Tests a KingScriptEngine shared by most cases, which is created once with an in-memory "jdk"
 * module. That module exports two Java types and a bad.ts whose third line calls an undefined
 * name. The cases check script results and error messages, the bindings between Java and script,
 * subclassing Java types from script, listener events, engine reuse on one thread, console and
 * assertion globals, and what close releases. Cases that need their own engine create it and close
 * it themselves, so the shared one stays open until closeEngine.
 */
package kd.sdk.kingscript.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.listener.EngineListener;
import kd.sdk.kingscript.log.ScriptIO;
import kd.sdk.kingscript.test.AssertException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KingScriptEngineTest {

    private static KingScriptEngine engine;

    @BeforeAll
    static void createEngine() {
        // bad.ts begins with a type-only line and fails on its third line at missingName. A later
        // case expects the reported position to count from the top of this source.
        engine = KingScriptEngine.create(options -> options.addModule(
                LibModule.ofMemory("jdk", Map.of("index.ts", "export const ArrayList = $.type('java.util.ArrayList');\n"
                                + "export const IllegalStateException = $.type('java.lang.IllegalStateException');",
                        "bad.ts", "type T = number;\nconst t: T = 1;\nmissingName.call(t);"))));
    }

    @AfterAll
    static void closeEngine() {
        engine.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> eval(String ts) {
        return (Map<String, Object>) engine.eval(ts);
    }

    @Test
    void evalTypeScriptReturnsExports() {
        // Uses a parameter property and an arrow-function class field. new P(4).twice() gives 8,
        // so s is "v8", and x is 1 + 2 = 3.
        Map<String, Object> exports = eval("class P { constructor(private n: number) {} twice = (): number => this.n * 2 }\n"
                + "export const x: number = 1 + 2;\nexport const s = `v${new P(4).twice()}`;");
        assertEquals(3, exports.get("x"));
        assertEquals("v8", exports.get("s"));
    }

    @Test
    void evalJavaScriptRunsUnchanged() {
        // The reduce sums 1 + 2 + 3 = 6.
        Map<?, ?> exports = (Map<?, ?>) engine.evalJavaScript("export const v = [1, 2, 3].reduce((a, b) => a + b);");
        assertEquals(6, exports.get("v"));
    }

    @Test
    void ts2jsAndScriptErrors() {
        String js = engine.ts2js("let n: number = 1;");
        // After ts2js the type annotation is gone, so the word "number" does not appear.
        assertFalse(js.contains("number"), js);
        ScriptException e = assertThrows(ScriptException.class, () -> engine.eval("const a = 1;\nundefinedName.call();"));
        assertTrue(e.getMessage().contains("undefinedName"), e.getMessage());
        e = assertThrows(ScriptException.class, () -> engine.evalPath("jdk/bad.ts"));
        // The message must name missingName and carry "(3:", the line in bad.ts where it is
        // called.
        assertTrue(e.getMessage().contains("missingName") && e.getMessage().contains("(3:"), e.getMessage());
    }

    @Test
    void bindingsBetweenJavaAndScript() {
        engine.getBindings().put("fromJava", 20);
        // A value put into the bindings is visible to the script as a global: 20 + 1 = 21.
        // Afterwards the bindings' export map holds y.
        assertEquals(21, eval("export const y = fromJava + 1;").get("y"));
        assertTrue(engine.getBindings().getExport().toMap().containsKey("y"));
        assertTrue(engine.getBindings().has("fromJava"));
        assertTrue(engine.getBindings().keySet().contains("fromJava"));
        engine.getBindings().remove("fromJava");
        assertFalse(engine.getBindings().has("fromJava"));

        engine.getBindings().putConst("constKey", 1);
        // Once a key is put as const, neither putConst nor put can change it; both throw
        // ScriptException.
        assertThrows(ScriptException.class, () -> engine.getBindings().putConst("constKey", 2));
        assertThrows(ScriptException.class, () -> engine.getBindings().put("constKey", 2));
    }

    @Test
    void globalsOfScripts() {
        // The expected text shows the globals each case relies on. $.type is a function and NULL
        // equals undefined. Java and load are not defined. Long, BigDecimal and Date construct
        // Java-backed values, and Super is a function.
        Map<String, Object> g = eval("export const r = [typeof $.type, NULL === undefined, typeof Java, typeof load,"
                + " new Long('5').toString(), new BigDecimal('0.1').toString(), new Date(0).getTime(), typeof Super].join();");
        assertEquals("function,true,undefined,undefined,5,0.1,0,function", g.get("r"));
    }

    @Test
    void scriptExtendsJavaClass() {
        // Named extends a Java ArrayList. The object it exports is a real ArrayList whose
        // overridden size() returns 1 + 100 = 101. Sub extends Plain to check that plain script
        // inheritance still works.
        Map<String, Object> exports = eval("import { ArrayList } from 'jdk';\n"
                + "class Named extends ArrayList {\n"
                + "  tag: string = 't';\n"
                + "  constructor(first: string) { super(); this.add(first); this.tag = this.tag + first; }\n"
                + "  size(): number { return super.size() + 100; }\n"
                + "}\n"
                + "class Plain { }\nclass Sub extends Plain { }\n"
                + "export const named = new Named('a');\nexport const sub = new Sub() instanceof Plain;");
        Object named = exports.get("named");
        assertInstanceOf(ArrayList.class, named);
        ArrayList<?> list = (ArrayList<?>) named;
        assertEquals(101, list.size());
        assertEquals("a", list.get(0));
        assertEquals(true, exports.get("sub"));
    }

    @Test
    void superArgumentsReachTheJavaConstructor() {
        // The argument passed to super reaches the Java constructor, so getMessage returns "bad "
        // + "input".
        Map<String, Object> exports = eval("import { IllegalStateException } from 'jdk';\n"
                + "class Bad extends IllegalStateException { constructor(m: string) { super('bad ' + m); } }\n"
                + "export const m = new Bad('input').getMessage();");
        assertEquals("bad input", exports.get("m"));
    }

    @Test
    void baseClassFromMissingModule() {
        // An unknown module fails at its import, with the error the SDK raises for a missing
        // library path.
        ScriptException e = assertThrows(ScriptException.class,
                () -> eval("import { Nope } from 'nomodule';\nclass X extends Nope { }\nexport const v = 1;"));
        assertTrue(e.getMessage().startsWith("Lib file does not exists: path=/nomodule"), e.getMessage());
    }

    @Test
    void listenersAroundEvalAndClose() {
        List<String> events = new ArrayList<>();
        // One successful eval, one failing eval and a close must give begin, end, begin,
        // exception, closed. A failing eval reports exception and no end.
        EngineListener listener = new EngineListener() {
            public void onEvalBegin(KingScriptEngine e, String path) { events.add("begin"); }
            public void onEvalEnd(KingScriptEngine e, String path) { events.add("end"); }
            public void onEvalException(KingScriptEngine e, String path, Throwable t) { events.add("exception"); }
            public void onClosed(KingScriptEngine e) { events.add("closed"); }
        };
        try (KingScriptEngine own = KingScriptEngine.create()) {
            own.addListener(listener);
            own.evalJavaScript("1");
            assertThrows(ScriptException.class, () -> own.evalJavaScript("throw new Error('x')"));
        }
        assertEquals(List.of("begin", "end", "begin", "exception", "closed"), events);
    }

    @Test
    void threadSharedEngineReusesTheRunningEngine() {
        // While the shared engine is entered on this thread, create returns that same engine
        // without calling the supplier. Closing that borrowed reference leaves it open. After
        // leave, close really closes it.
        KingScriptEngine shared = ThreadSharedEngine.create(KingScriptEngine::create);
        shared.evalJavaScript("1");
        shared.enter();
        try {
            KingScriptEngine borrowed = ThreadSharedEngine.create(() -> { throw new AssertionError("not reused"); });
            assertSame(shared, borrowed);
            borrowed.close();
            assertFalse(shared.isClosed());
        } finally {
            shared.leave();
        }
        shared.close();
        assertTrue(shared.isClosed());

        try (KingScriptEngine running = KingScriptEngine.create()) {
            running.enter();
            try {
                // Here an ordinary engine is entered. Whatever create returns, closing it must
                // leave the entered engine open.
                ThreadSharedEngine.create(KingScriptEngine::create).close();
                assertFalse(running.isClosed());
            } finally {
                running.leave();
            }
        }
    }

    @Test
    void scriptAssertionsThrowAssertException() {
        // The Assert global passes silently when the check holds. When it fails it throws
        // AssertException with the script's own message.
        engine.evalJavaScript("Assert.equals(2, 1 + 1, 'sum')");
        AssertException e = assertThrows(AssertException.class, () -> engine.evalJavaScript("Assert.isTrue(false, 'must hold')"));
        assertEquals("must hold", e.getMessage());
    }

    @Test
    void consoleGoesToScriptIO() {
        // The previous output stream is restored in finally. The captured text is read only after
        // the engine that wrote it has closed.
        OutputStream out = ScriptIO.getOut();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        ScriptIO.setOut(captured);
        try (KingScriptEngine own = KingScriptEngine.create()) {
            own.evalJavaScript("console.log('to script io')");
        } finally {
            ScriptIO.setOut(out);
        }
        assertTrue(captured.toString(StandardCharsets.UTF_8).contains("to script io"));
    }

    @Test
    void closeReleasesTheEngine() {
        KingScriptEngine own = KingScriptEngine.create();
        // The Graal context is taken before close. Afterwards that context rejects evaluation with
        // IllegalStateException, and the engine rejects it with ScriptException.
        org.graalvm.polyglot.Context context = own.unwrap(KingScriptEngineImpl.class).getKingScriptContext().getContext();
        own.close();
        assertTrue(own.isClosed());
        assertThrows(IllegalStateException.class, () -> context.eval("js", "1"));
        assertThrows(ScriptException.class, () -> own.evalJavaScript("1"));
    }

    @Test
    void moduleExportPathCodesAreNotReused() {
        // After m1 is removed, the export added for m3 must not change the path recorded for b.
        // Each lookup gives exactly its own single path.
        ModuleExports me = ModuleExports.getOrCreate("codes");
        me.setModuleVersion("m1", "1");
        me.addExport("m1/a", "a");
        me.setModuleVersion("m2", "1");
        me.addExport("m2/b", "b");
        me.removeModule("m1");
        me.addExport("m3/c", "c");
        assertEquals(List.of("m2/b"), me.getExportPaths("b"));
        assertEquals(List.of("m3/c"), me.getExportPaths("c"));
    }
}

/*
 * Checks how values cross between Java and script code, mostly in one shared engine that loads the
 * in-memory module iop. It covers numbers, lists, nulls, BigDecimal and Date mapping, time zones,
 * dynamic bean wrappers, and mixture objects that let a script override some methods of a Java
 * class. It also covers script implementations of Java interfaces, plugin proxies and iteration
 * over Java iterables. Direct calls on ScriptValue and Types are wrapped in engine.enter and
 * leave. Tests that expect an engine to be closed build their own with newEngine and pass it
 * through a path-to-engine function.
 */
package kd.sdk.kingscript.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.host.ScriptProxyFactory;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.mixture.MixtureFactory;
import kd.sdk.kingscript.mixture.ScriptImplementFactory;
import kd.sdk.kingscript.types.builtins.ScriptDate;

import org.graalvm.polyglot.Value;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JavaInteropTest {

    /**
     * The interface that mixture and plugin objects are viewed through; Greeter supplies the Java
     * side of its behaviour.
     */
    public interface Greeting {
        String greet(String name);

        String name();

        void destroy();
    }

    public static class Greeter implements Greeting {
        public String greet(String name) {
            return "java " + name;
        }

        public String name() {
            return "greeter";
        }

        public void destroy() {
        }
    }

    /**
     * Bound into scripts as host, to show which Java types script numbers and Dates arrive as.
     */
    public static class Host {
        public String text(BigDecimal d) {
            return d.toString();
        }

        public long time(Date d) {
            return d.getTime();
        }
    }

    /**
     * A getter/setter pair that the dynamic wrapper exposes to scripts as the property name.
     */
    @SdkScriptWrapper(scriptName = "Bean")
    public static class Bean implements ScriptObject {
        private String name = "bean";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The binary name, with $ for the nested class, which $.createMixObject receives as a string.
     */
    private static final String GREETER = JavaInteropTest.class.getName() + "$Greeter";

    /**
     * values.ts feeds the boundary tests, and mix.ts and plugin.ts wrap Greeter with a script
     * greet. noplugin.ts exports no such object, bad.ts throws while loading, impl.ts exports a
     * descending compare, and info.ts reads EngineInfo about the running engine.
     */
    private static final Map<String, String> SCRIPTS = Map.of(
            "values.ts", "export function add(a: number, b: number): number { return a + b; }\n"
                    + "export function year(d: any): number { return d.getFullYear(); }\n"
                    + "export function call(f: any): number { return f(2); }\n"
                    + "export const list = [1, 2];",
            "mix.ts", "export const mix = $.createMixObject('" + GREETER + "');\n"
                    + "mix.set__scriptObject({ greet(n: string) { return 'script ' + n; } });",
            "plugin.ts", "const p = $.createMixObject('" + GREETER + "');\n"
                    + "p.set__scriptObject({ greet(n: string) { return 'plugin ' + n; } });\nexport const plugin = p;",
            "noplugin.ts", "export const other = 1;",
            "bad.ts", "throw new Error('bad');",
            "impl.ts", "export const impl = { compare(a: number, b: number): number { return b - a; } };",
            "info.ts", "const info = $.type('kd.sdk.kingscript.engine.reflect.EngineInfo');\n"
                    + "export const modules = info.getModuleNames();\n"
                    + "export const debug: boolean = info.getDebugOptions().isEnabled();");

    private static KingScriptEngine engine;

    private static KingScriptEngine newEngine() {
        return KingScriptEngine.create(options -> options.addModule(LibModule.ofMemory("iop", SCRIPTS)));
    }

    @BeforeAll
    static void createEngine() {
        engine = newEngine();
    }

    @AfterAll
    static void closeEngine() {
        engine.close();
    }

    /**
     * Runs the module, then reads the name from the bindings' export, so it returns a member of
     * the module just evaluated.
     */
    private static ScriptValue export(String path, String name) {
        engine.evalPath(path);
        return engine.getBindings().getExport().getMember(name);
    }

    @Test
    void valuesAcrossTheBoundary() {
        ScriptValue add = export("iop/values.ts", "add");
        engine.enter();
        try {
            assertEquals(3, add.execute(1, 2).asJavaObject());
            // In script, 1 + null is 1, so the result is a Number rather than an error.
            assertTrue(add.execute(1, null).asJavaObject() instanceof Number);
            ScriptValue list = engine.getBindings().getExport().getMember("list");
            assertArrayEquals(new Object[]{1, 2}, list.asArray());
            assertTrue(engine.getBindings().getExport().toMap().containsKey("add"));
            Value js = Types.java2js(List.of("a"));
            assertEquals(List.of("a"), Types.js2java(js));
            // A Java null becomes a script null that converts back to null.
            assertNull(Types.java2js(null).as(Object.class));
            // a lambda of a nested interface that has no adapter
            Thread.UncaughtExceptionHandler handler = (t, e) -> { };
            assertFalse(Types.java2js(handler).isNull());
        } finally {
            engine.leave();
        }
    }

    @Test
    void typeMappingsAndAdapters() {
        engine.getBindings().put("host", new Host());
        // The script number 0.1 reaches the BigDecimal parameter with the decimal text 0.1, and a
        // script Date reaches the Date parameter keeping its 5 ms.
        Map<?, ?> exports = (Map<?, ?>) engine.evalJavaScript("export const t = host.text(0.1);\n"
                + "export const ms = host.time(new Date(5));");
        assertEquals("0.1", exports.get("t"));
        assertEquals(5L, ((Number) exports.get("ms")).longValue());
        exports = (Map<?, ?>) engine.evalJavaScript("const d = new Date(2020, 0, 2);\n"
                + "export const ms = [new Date(2020, 0).getTime(), host.time(d), new Date(2020, 0, 2, 3, 4, 5).getTime(), Date.UTC(2020, 0, 1)].join();\n"
                + "export const isDate = d instanceof Date;");
        // Local Date constructors must agree with GregorianCalendar in the JVM's default zone.
        // Date.UTC(2020, 0, 1) gives 1577836800000 in any zone, and ScriptDate.UTC with nulls for
        // the missing fields gives the same.
        assertEquals(new GregorianCalendar(2020, 0, 1).getTimeInMillis() + "," + new GregorianCalendar(2020, 0, 2).getTimeInMillis() + ","
                + new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTimeInMillis() + ",1577836800000", exports.get("ms"));
        assertEquals(true, exports.get("isDate"));
        assertEquals(1577836800000L, ScriptDate.UTC(2020, 0, null, null, null, null, null));
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so finally restores it. Under UTC+8, getTimezoneOffset is
        // -480 minutes, 1000 ms with its milliseconds set to 5 becomes 1005, and toISOString still
        // prints UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            exports = (Map<?, ?>) engine.evalJavaScript("const d = new Date(1000); d.setMilliseconds(5);\n"
                    + "export const r = [new Date(0).getTimezoneOffset(), d.getTime(), new Date(0).toISOString()].join();");
            assertEquals("-480,1005,1970-01-01T00:00:00.000Z", exports.get("r"));
        } finally {
            TimeZone.setDefault(zone);
        }

        ScriptValue year = export("iop/values.ts", "year");
        engine.enter();
        try {
            // 86 400 000 ms × 400 is 400 days after the epoch, a day early in 1971 in any zone.
            assertEquals(1971, year.execute(new Date(86_400_000L * 400)).asJavaObject());
            // The script's call invokes this Java lambda as f(2), and it doubles that to 4.
            ScriptExecutable twice = args -> args[0].as(Integer.class) * 2;
            assertEquals(4, engine.getBindings().getExport().getMember("call").execute(twice).asJavaObject());
        } finally {
            engine.leave();
        }
    }

    @Test
    void dynamicBeanWrapper() {
        engine.enter();
        try {
            // The dynamic form lets the script read and assign b.name through getName and setName,
            // as the bean,set result shows.
            engine.getBindings().put("b", Types.java2js_as_dynamic(new Bean()));
        } finally {
            engine.leave();
        }
        Map<?, ?> exports = (Map<?, ?>) engine.evalJavaScript("const before = b.name; b.name = 'set';\nexport const r = before + ',' + b.name;");
        assertEquals("bean,set", exports.get("r"));
    }

    @Test
    void mixtureOverridesJavaMethods() {
        Object mix = export("iop/mix.ts", "mix").asJavaObject();
        assertTrue(MixtureFactory.isMixtureObject(mix));
        assertTrue(MixtureFactory.isTypeOf(mix, Greeting.class));
        Greeting greeting = MixtureFactory.tryAsType(mix, Greeting.class);
        // greet comes from the script object, while name, which the script object lacks, falls
        // through to Greeter.
        assertEquals("script x", greeting.greet("x"));
        assertEquals("greeter", greeting.name());
        assertFalse(MixtureFactory.isMixtureObject(new Greeter()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void scriptImplementsJavaInterface() {
        KingScriptEngine own = newEngine();
        Class<?> ic = ScriptImplementFactory.defineInterface("iop/impl.ts", Comparator.class);
        // compare in impl.ts returns b - a, so compare(1, 2) is 1, the reverse of natural order;
        // destroyInstance then closes the engine that the supplier gave.
        Comparator<Integer> cmp = (Comparator<Integer>) ScriptImplementFactory.newInstance(ic, "impl", path -> own).getValue().get();
        assertTrue(cmp.compare(1, 2) > 0);
        ScriptImplementFactory.destroyInstance(cmp);
        assertTrue(own.isClosed());
        // a script that fails while the proxy is built: its engine is closed
        KingScriptEngine failed = newEngine();
        Class<?> bad = ScriptImplementFactory.defineInterface("iop/bad.ts", Comparator.class);
        // The loading error surfaces from newInstance as a RuntimeException.
        assertThrows(RuntimeException.class, () -> ScriptImplementFactory.newInstance(bad, "impl", path -> failed));
        assertTrue(failed.isClosed());
    }

    @Test
    void pluginProxyThroughItsInterfaces() {
        KingScriptEngine own = newEngine();
        // The plugin object exported by plugin.ts comes back as a Greeting; destroy on the proxy
        // closes the engine that the supplier gave.
        Greeting plugin = ScriptProxyFactory.createPluginProxy("iop/plugin.ts", path -> own);
        assertEquals("plugin y", plugin.greet("y"));
        assertEquals("greeter", plugin.name());
        plugin.destroy();
        assertTrue(own.isClosed());
    }

    @Test
    void pluginScriptWithoutPlugin() {
        KingScriptEngine own = newEngine();
        // With no plugin object exported, the error names the script path and shows the export it
        // found, here [other]; the engine is closed as well.
        ScriptException e = assertThrows(ScriptException.class, () -> ScriptProxyFactory.createPluginProxy("iop/noplugin.ts", path -> own));
        assertTrue(e.getMessage().contains("iop/noplugin.ts") && e.getMessage().contains("[other]"), e.getMessage());
        assertTrue(own.isClosed());
    }

    @Test
    void iterablesInForOf() {
        // ScriptIterable.from makes a Java list usable in for...of, and 1 + 2 + 3 gives 6.
        engine.getBindings().put("it", ScriptIterable.from(List.of(1, 2, 3)));
        Map<?, ?> exports = (Map<?, ?>) engine.evalJavaScript("let s = 0;\nfor (const x of it) { s += x; }\nexport const sum = s;");
        assertEquals(6, exports.get("sum"));
    }

    @Test
    void scriptReflectsOnItsEngine() {
        Map<?, ?> exports = (Map<?, ?>) engine.evalPath("iop/info.ts");
        // The module list comes back as a Java String array that includes iop, and debug is off
        // for an engine created without debug options.
        assertTrue(Arrays.asList((String[]) exports.get("modules")).contains("iop"));
        assertEquals(false, exports.get("debug"));
    }
}

/*
 * Tests how the engine resolves and loads script modules. A temporary store folder declares the
 * name "app" in package.json and holds scripts that import relatively, from in-memory modules,
 * from a scoped module and from a classpath resource module. Two more stores are registered: one
 * whose package.json has no name, and one whose folder is never created. The cases evaluate across
 * these modules, reload a script after it changes, load a package from a jar, check the error for
 * a missing import, and list module types and exports. One more case checks the declaration
 * parser's names for nested namespaces.
 */
package kd.sdk.kingscript.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.tgz.KingScriptListrenerImpl;
import kd.sdk.kingscript.lib.tsparser.KingScriptLexer;
import kd.sdk.kingscript.lib.tsparser.KingScriptParser;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.util.FileUtil;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibModulesTest {

    @TempDir
    static Path dir;

    private static KingScriptEngine engine;

    private static LibModule noName, absent;

    @BeforeAll
    static void createEngine() {
        Path store = dir.resolve("store");
        FileUtil.save(store.resolve("package.json").toString(), "{\"name\":\"app\",\"version\":\"1.0.0\"}");
        FileUtil.save(store.resolve("util.ts").toString(), "export const twice = (n: number): number => n * 2;");
        FileUtil.save(store.resolve("util.d.ts").toString(), "export declare const twice: (n: number) => number;");
        // twice(f() + g()) is twice(1 + 2) = 6. greet comes from the resource module, and the test
        // expects greet('ks') to give "hi ks".
        FileUtil.save(store.resolve("main.ts").toString(), "import { twice } from './util';\nimport { f } from 'other';\n"
                + "import { g } from '@scope/name/lib';\nimport { greet } from 'res/greet';\n"
                + "export const v: number = twice(f() + g());\nexport const s = greet('ks');");
        FileUtil.save(store.resolve("missing.ts").toString(), "import { x } from './not_there';\nexport const y = x;");
        FileUtil.save(store.resolve("usejar.ts").toString(), "import { hello } from '@demo/lib';\nexport const h = hello();");
        FileUtil.save(store.resolve("dep.ts").toString(), "export const d: number = 1;");
        FileUtil.save(store.resolve("top.ts").toString(), "import { d } from './dep';\nexport const v = d;");
        // This package.json has a version but no name, so the module gets a generated name.
        FileUtil.save(dir.resolve("noname/package.json").toString(), "{\"version\":\"1.0.0\"}");
        noName = LibModule.ofStore(dir.resolve("noname").toString());
        // This folder is never created. The engine must still build, and the module must list no
        // types.
        absent = LibModule.ofStore(dir.resolve("absent").toString());
        engine = KingScriptEngine.create(options -> {
            options.addModule(LibModule.ofStore(store.toString()));
            options.addModule(noName);
            options.addModule(absent);
            options.addModule(LibModule.ofMemory("other", Map.of("index.ts", "export function f(): number { return 1; }")));
            options.addModule(LibModule.ofMemory("@scope/name", Map.of("lib.ts", "export const g = (): number => 2;")));
            options.addModule(LibModule.ofResource("res", "res-scripts"));
        });
    }

    @AfterAll
    static void closeEngine() {
        engine.close();
    }

    @Test
    void evalPathWithImportsBetweenModules() {
        // Paths start with "app" because that is the name in the store's package.json.
        Map<?, ?> exports = (Map<?, ?>) engine.evalPath("app/main.ts");
        assertEquals(6, exports.get("v"));
        assertEquals("hi ks", exports.get("s"));
        // load returns the stored TypeScript source with its type annotations.
        assertTrue(engine.load("app/util.ts").contains("(n: number): number"));
    }

    @Test
    void changedScriptsAreReloaded() {
        assertEquals(1, ((Map<?, ?>) engine.evalPath("app/top.ts")).get("v"));
        FileUtil.save(dir.resolve("store/dep.ts").toString(), "export const d: number = 2;");
        // After dep.ts is overwritten, the test clears the recorded version of app/dep across the
        // engine's modules. It relies on this clear for the next evaluation of top.ts to see 2.
        ScriptVersionManager.clearVersion("app/dep", engine.unwrap(KingScriptEngineImpl.class).getLibFileSystem().getLibModules().values());
        assertEquals(2, ((Map<?, ?>) engine.evalPath("app/top.ts")).get("v"));
    }

    @Test
    void scriptPackageFromAJarOnTheClassPath() {
        // @demo/lib is not registered in the options, yet it resolves. evalLib of its counter
        // module twice must give the same n.
        Map<?, ?> exports = (Map<?, ?>) engine.evalPath("app/usejar.ts");
        assertEquals("hello from jar", exports.get("h"));
        Object loads = ((Map<?, ?>) engine.evalLib("@demo/lib/counter")).get("n");
        assertEquals(loads, ((Map<?, ?>) engine.evalLib("@demo/lib/counter")).get("n"));
    }

    @Test
    void missingImportIsTheSdkError() {
        // An unresolvable relative import fails with the SDK's missing-file error.
        ScriptException e = assertThrows(ScriptException.class, () -> engine.evalPath("app/missing.ts"));
        assertTrue(e.getMessage().contains("Lib file does not exists"), e.getMessage());
    }

    @Test
    void moduleTypesAndExports() {
        Map<String, List<String>> types = engine.listModuleTypes("app");
        // The type entry for util.d.ts carries the package version as "&v=1.0.0".
        assertTrue(types.get("app").contains("app/util.d.ts&v=1.0.0"), types.toString());

        ModuleExports exports = engine.listModuleExports("app", "app");
        JSONObject json = JSONObject.parseObject(exports.toJSONString());
        // In the exports JSON, each name maps to a list of codes, and "paths" maps a code to its
        // module path. For twice, the path is app/util.
        String code = json.getJSONObject("exports").getJSONArray("twice").getString(0);
        assertEquals("app/util", json.getJSONObject("paths").getString(code));
    }

    @Test
    void storeWithoutNameOrFolder() {
        // The module with no name in package.json is named with the prefix
        // "none_package_json_module".
        assertTrue(noName.getName().startsWith("none_package_json_module"), noName.getName());
        assertEquals(List.of(), engine.listModuleTypes(absent.getName()).get(absent.getName()));
    }

    @Test
    void nestedNamespacesKeepTheOuterDeclarations() {
        KingScriptParser parser = new KingScriptParser(new CommonTokenStream(new KingScriptLexer(CharStreams.fromString(
                "declare global { namespace $ { enum E { A } namespace kd { enum F { B } } } }\nexport {};"))));
        KingScriptListrenerImpl listener = new KingScriptListrenerImpl();
        // The build time is set before walking the parse tree.
        listener.setBuildTime(1L);
        new ParseTreeWalker().walk(listener, parser.startRule());
        // The keys join nested namespaces with "::" and put "##" before the enum name. This keeps
        // $ as the outer prefix for both E and kd's F.
        assertEquals(Set.of("$##E", "$::kd##F"), listener.getMergerBuilder().mergerClassDataMap.keySet());
    }
}

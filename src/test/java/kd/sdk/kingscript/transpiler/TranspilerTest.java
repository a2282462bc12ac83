/*
 * Tests the Babel-based transpiler and the compile tools built on it. A shared engine with the
 * import and normalizing plugins loads the in-memory module imp, whose scripts import Java classes
 * by package path. A crypto key registered under the name test lets compiled files be encrypted
 * and read back. Tests cover minified and source-mapped output, ES5 output, skip-marked source,
 * constructor-type detection, syntax error positions, directory compilation into encrypted files,
 * and CompileTool results.
 */
package kd.sdk.kingscript.transpiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.engine.compile.CompileResult;
import kd.sdk.kingscript.engine.compile.CompileTool;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.transpiler.plugin.TransImportPlugin;
import kd.sdk.kingscript.transpiler.plugin.TransNormalAllPlugin;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;
import kd.sdk.kingscript.util.FileUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranspilerTest {

    private static final String TS = "const a: number = 1;\n/* keep */\nexport const b = a + 1;";

    private static KingScriptEngine engine;

    @BeforeAll
    static void createEngine() {
        // Registers a crypto key under the name test, the name that compileDirectoryMinified is
        // given later.
        System.setProperty(CryptoUtil.CONFIG_CRYPTO_KEY_PREFIX + "test", "secret");
        engine = KingScriptEngine.create(options -> {
            options.getTranslationOptions().addPlugin(TransImportPlugin.getInstance());
            options.getTranslationOptions().addPlugin(TransNormalAllPlugin.getInstance());
            options.addModule(LibModule.ofMemory("imp", Map.of("a.ts",
                    "import { ArrayList, HashMap as HM } from '$/java/util';\nimport * as u from '$/java/util';\n"
                            + "const list = new ArrayList<string>();\nlist.add('x');\n"
                            + "export const n: number = list.size() + new HM().size() + new u.ArrayList().size();",
                    "inh.ts", "import { ArrayList } from '$/java/util';\nexport class L extends ArrayList<string> { }\n"
                            + "export const n = new L().size();")));
        });
    }

    @AfterAll
    static void closeEngine() {
        engine.close();
    }

    @Test
    void transWithOptionsAndSourceMap() {
        try (BabelTranspiler transpiler = BabelTranspiler.create(ScriptOptions.createDefault())) {
            // Default options minify: the code has no line breaks and no type annotation, and no
            // source map is made when none is asked for.
            TransResult minified = transpiler.trans(engine, TS, false, false);
            assertNull(minified.getSourceMap());
            assertFalse(minified.getCode().contains("\n") || minified.getCode().contains("number"), minified.getCode());
            // same source asking for a map: not the cached minified result
            TransResult mapped = transpiler.trans(engine, TS, false, true);
            SourceMap map = mapped.getSourceMap();
            assertNotNull(map);
            SourceMap.Location js = map.getTargetLocation(new SourceMap.Location(2, 13));
            assertEquals(new SourceMap.Location(2, 13).toString(), map.getSourceLocation(js).toString());
            // a column inside the generated "export": the segment that covers it
            assertEquals(new SourceMap.Location(2, 0).toString(), map.getSourceLocation(new SourceMap.Location(js.getLineNumber(), 3)).toString());
            String skip = ScriptFeature.SKIP_TRANS + "const x: number = 1";
            // Source that starts with the SKIP_TRANS marker comes back unchanged, marker included.
            assertEquals(skip, transpiler.trans(engine, skip, false, false).getCode());
        }
        ScriptOptions es5 = ScriptOptions.createDefault();
        es5.getTranslationOptions().setTargetVersion(TargetVersion.ES5);
        es5.getTranslationOptions().setMinified(false);
        es5.getTranslationOptions().setComments(true);
        try (BabelTranspiler transpiler = BabelTranspiler.create(es5)) {
            String code = transpiler.trans(engine, TS, false, false).getCode();
            // ES5 turns the export into an assignment on exports, and with minifying off and
            // comments on, the block comment is kept.
            assertTrue(code.contains("exports.b") && !code.contains("export const") && code.contains("/* keep */"), code);
            // $.type(...) after a block comment, an escaped backslash and an import without semicolon: with its line
            ScriptFeature feature = transpiler.trans(engine, "/* one\n two */\nconst s = 'a\\\\';\nimport { x } from './y'\n"
                    + "const T = $.type('java.util.ArrayList');", false, false).getScriptFeature();
            // $.type stands on the fifth source line, so the recorded 4 counts lines from zero, as
            // the source map above does.
            assertEquals(Map.of("java.util.ArrayList", 4), feature.getConstructorType());
        }
    }

    @Test
    void javaImportsByPackage() {
        // n is 1 because one element is added to the ArrayList and the other two collections are
        // empty; the three classes come from a named import, an aliased import and a namespace
        // import.
        assertEquals(1, ((Map<?, ?>) engine.evalPath("imp/a.ts")).get("n"));
    }

    @Test
    void javaBaseClassImportedByPackage() {
        // A script class may extend a Java class imported by package; the new subclass instance
        // starts empty.
        assertEquals(0, ((Map<?, ?>) engine.evalPath("imp/inh.ts")).get("n"));
    }

    @Test
    void syntaxErrorsKeepTheirPosition() {
        ScriptException e = assertThrows(ScriptException.class, () -> engine.eval("const a: number = 1;\nconst b = ;"));
        assertTrue(e.getMessage().contains("Unexpected token (2:10)"), e.getMessage());
        e = assertThrows(ScriptException.class, () -> CompileTool.compile(engine, Map.of("calc/bad.ts", "export const x = ;")));
        assertTrue(e.getMessage().contains("Unexpected token (1:17)"), e.getMessage());
    }

    @Test
    void compileDirectoryAndRunEncryptedScripts(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("src");
        FileUtil.save(src.resolve("a.ts").toString(), "export const v: number = 40 + 2;");
        FileUtil.save(src.resolve("sub/b.ts").toString(), "export const w: string = 'b';");
        FileUtil.save(src.resolve("types.d.ts").toString(), "declare const t: number;");
        Path out = dir.resolve("enc");
        // Compiles each .ts under src, subfolders included, into a .c.min file encrypted with the
        // key named test; the declaration file types.d.ts gets none.
        Transpiler.compileDirectoryMinified(engine, src.toString(), out.toString(), "test");
        assertTrue(Files.exists(out.resolve("sub/b.ts.c.min")));
        assertFalse(Files.exists(out.resolve("types.d.ts.c.min")));
        String encrypted = FileUtil.readString(out.resolve("a.ts.c.min"));
        // The plain minified text of a.ts, which the encrypted file is compared against.
        String plain = Transpiler.compileFileMinified(engine, null, src.resolve("a.ts").toString());
        // the script text is not in the file (a short number may turn up in the cipher text by chance)
        assertFalse(encrypted.contains(plain), encrypted);
        assertEquals(plain, CryptoUtil.decrypt(encrypted));

        // The store module takes its name, enc, from this package.json, so its scripts are
        // addressed as enc/...; the engine both runs the encrypted file and loads it back as the
        // plain text.
        FileUtil.save(out.resolve("package.json").toString(), "{\"name\":\"enc\",\"version\":\"1.0.0\"}");
        try (KingScriptEngine encEngine = KingScriptEngine.create(options -> options.addModule(LibModule.ofStore(out.toString())))) {
            assertEquals(42, ((Map<?, ?>) encEngine.evalPath("enc/a.ts.c.min")).get("v"));
            assertEquals(plain, encEngine.load("enc/a.ts.c.min"));
        }
        // Encrypting under a name that has no registered key fails, with the name in the message.
        ScriptException e = assertThrows(ScriptException.class, () -> CryptoUtil.encrypt("nokey", plain));
        assertTrue(e.getMessage().contains("nokey"), e.getMessage());
    }

    @Test
    void compileToolGivesTargetMappingAndExports() {
        // Each result holds the generated target, a source mapping and the module's evaluated
        // exports; f is checked only for presence.
        Map<String, CompileResult> results = CompileTool.compile(engine, Map.of("cmp/x.ts", "export const x: number = 1;\nexport function f(): number { return x; }"));
        CompileResult result = results.get("cmp/x.ts");
        assertTrue(result.getTarget().contains("const x = 1"), result.getTarget());
        assertNotNull(result.getSourceMapping());
        assertEquals(1, result.getExports().get("x"));
        assertTrue(result.getExports().containsKey("f"));
        // the same path compiled again after an edit
        result = CompileTool.compile(engine, Map.of("cmp/x.ts", "export const x: number = 2;")).get("cmp/x.ts");
        assertTrue(result.getTarget().contains("const x = 2"), result.getTarget());
        assertEquals(2, result.getExports().get("x"));
    }
}

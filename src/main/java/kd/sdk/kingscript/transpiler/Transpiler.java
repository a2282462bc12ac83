/*
 * Compiles TypeScript sources into minified code with BabelTranspiler, then passes each result
 * through CryptoUtil.encrypt under the given crypto service name. compileDirectoryMinified
 * collects the .ts files under a directory, skipping .d.ts, and hands all their paths to
 * compileFilesMinified. That method reads every file, runs trans over one shared BabelTranspiler,
 * and encrypts each result. Outputs are written into a tree under the out directory that mirrors
 * the source tree. Every result array keeps the order of its input paths, which is how each output
 * is matched back to its source.
 */
package kd.sdk.kingscript.transpiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.ScriptPaths;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.log.Loggable;
import kd.sdk.kingscript.util.FileUtil;

public final class Transpiler
{
    private Transpiler()
    {
    }

    /**
     *  编译目录，生成混淆版本
     * @param executeEngine 编译时使用的执行引擎
     * @param cryptoName 加密服务名称，不加密时为null
     */
    public static void compileDirectoryMinified(KingScriptEngine executeEngine, String source, String out, String cryptoName)
    {
        // When no crypto service is named, the .js files beside the outputs are kept; otherwise
        // each one is deleted after its output is saved.
        boolean keepOutJS = cryptoName == null;

        Loggable.logger.info("compileDirectoryMinified("+(cryptoName==null?"NoCrypto":"CryptoService="+cryptoName)+"): "+source+" --> "+out);

        File sourceFile = new File(source);

        List<File> sourceFileList = new ArrayList<>();
        FileUtil.collectFiles(sourceFile, sourceFileList, file -> {
            String name = file.getName();
            return name.endsWith(".ts") && !name.endsWith(".d.ts");
        });

        // Cutting this many characters off a file's absolute path leaves its path relative to the
        // source root; e.g. root /src and file /src/a/b.ts give /a/b.ts, which is then appended to
        // out.
        int rootLen = sourceFile.getAbsolutePath().length();

        Loggable.logger.info("found .ts files: " + sourceFileList.size());

        // Index i here, in sourceFileList and in the returned contents all refer to the same file.
        String[] scriptFiles = sourceFileList.stream().map(file -> file.getAbsolutePath()).collect(Collectors.toList()).toArray(new String[sourceFileList.size()]);

        String[] minScriptContents = compileFilesMinified(executeEngine, cryptoName, scriptFiles);

        for(int i=0,n=sourceFileList.size();i<n;i++)
        {
            String tsPath = sourceFileList.get(i).getAbsolutePath();

            // e.g. out "dist" with relative path /a/b.ts gives dist/a/b.ts, which is the base for
            // both the saved file and the .js file to delete.
            tsPath = (out + tsPath.substring(rootLen));

            // 保存
            String outScriptFile = tsPath + ScriptPaths.COMPILED_MIN_SUFFIX;
            FileUtil.save(outScriptFile, minScriptContents[i]);
            Loggable.logger.info("out => " + outScriptFile);

            // 开启加密时删除非加密的文件
            if (!keepOutJS) {
                // Replaces the trailing "ts" with "js", e.g. dist/a/b.ts becomes dist/a/b.js;
                // File.delete just returns false when that file is absent.
                String outJsPath = tsPath.substring(0, tsPath.length() - 2) + "js";
                Loggable.logger.info("delete JS: " + outJsPath);

                // 删除非加密的文件
                new File(outJsPath).delete();
            }
        }

        Loggable.logger.info("compileDirectoryMinified completed!");
    }


    /**
     * Single-file variant that uses only the first transpile result; an IOException from reading
     * is rethrown wrapped in ScriptException.
     */
    public static String compileFileMinified(KingScriptEngine executeEngine, String cryptoName, String scriptFile)
    {
        String ts = null;
        try
        {
            ts = FileUtil.readString(Paths.get(scriptFile));

            return CryptoUtil.encrypt(cryptoName, trans(executeEngine, ts)[0].getCode());
        }
        catch (IOException e)
        {
            throw new ScriptException(e);
        }
    }

    /**
     * All files are read before any transpiling starts, so one unreadable file aborts the whole
     * batch with ScriptException and nothing is compiled.
     */
    public static String[] compileFilesMinified(KingScriptEngine executeEngine, String cryptoName, String... scriptFiles)
    {
        try
        {
            String[] ts = new String[scriptFiles.length];

            int i=0;
            for (String scriptFile : scriptFiles)
            {
                ts[i++] = FileUtil.readString(Paths.get(scriptFile));
            }

            TransResult[] transResults = trans(executeEngine, ts);

            String[] ret = new String[scriptFiles.length];
            i=0;
            for (TransResult transResult : transResults) {
                ret[i++] = CryptoUtil.encrypt(cryptoName, transResult.getCode());
            }

            return ret;
        }
        catch (IOException e)
        {
            throw new ScriptException(e);
        }
    }

    /**
     * Creates one BabelTranspiler with debug turned off, feeds it every source in order, and
     * closes it through try-with-resources once all results are collected.
     */
    private static TransResult[] trans(KingScriptEngine executeEngine, String... ts)
    {
        ScriptOptions options = ScriptOptions.createDefault();
        options.getDebugOptions().setEnabled(false);

        TransResult[] ret = new TransResult[ts.length];

        try (BabelTranspiler engine = BabelTranspiler.create(options))
        {
            int i=0;
            for (String s : ts)
            {
                ret[i++] = engine.trans(executeEngine, s, false, false);
            }
        }

        return ret;
    }

}

/*
 * Builds GraalVM polyglot Context.Builder instances for two uses. The transpiler builder opens all
 * host, IO and native access. The executor builder filters host classes through
 * AllowHostClassLookup, denies thread creation, processes, native code and environment variables,
 * and mounts the library file system. It then applies the caller's extra options and the
 * interactive shell flag. When the SecurityController sets a positive statement limit, the
 * executor also gets a statement cap whose source filter is one static predicate shared by all
 * contexts.
 */
package kd.sdk.kingscript.engine;

import java.util.function.Predicate;

import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.log.ScriptIO;
import kd.sdk.kingscript.security.AllowHostClassLookup;
import kd.sdk.kingscript.security.SecurityController;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.EnvironmentAccess;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotAccess;
import org.graalvm.polyglot.ResourceLimits;
import org.graalvm.polyglot.Source;

public class ContextBuilder {
    /**
     * ECMAScript edition passed to js.ecmascript-version by both builders.
     */
    private static final String ecmaScriptVersion = "2022";

    /**
     * 同一polyglot Engine上的各context须共用同一个语句数限制的过滤器：按当前引擎的SecurityController判断
     */
    private static final Predicate<Source> LIMIT_STATEMENTS_FILTER = s -> {
        // Resolved each time a source is checked, from the current engine rather than at build
        // time, so the one static filter can serve every context. With no current engine or no
        // controller it returns false and the source is not counted.
        KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
        SecurityController securityController = engine == null ? null : engine.getOptions().getCachedSecurityController();
        return securityController != null && securityController.isLimitMaxStatements(s.getName());
    };

    public static Context.Builder createTranspilerContextBuilder() {
        return Context.newBuilder()
                .allowHostAccess(HostAccess.ALL)
                .allowHostClassLookup(s -> true)
                .allowExperimentalOptions(true)
                .allowPolyglotAccess(PolyglotAccess.ALL)
                .allowAllAccess(true)
                .allowHostClassLoading(true)
                .allowIO(true)
                .allowNativeAccess(true)
                .useSystemExit(false)
                .option("js.ecmascript-version", ecmaScriptVersion)
                .option("log.level", ScriptIO.TRUFFLE_LOGGER_LEVEL);
    }

    public static Context.Builder createExecutorContextBuilder(ScriptOptions options, LibFileSystem libFileSystem) {

        Context.Builder ctxBuilder = Context.newBuilder()
                .allowExperimentalOptions(true)
                .fileSystem(libFileSystem)
                .allowPolyglotAccess(PolyglotAccess.ALL)
                .allowHostAccess(InternalEngineFactory.getSharedHostAccess())
                .allowHostClassLookup(new AllowHostClassLookup(() -> options.getCachedSecurityController()))
                .allowCreateThread(false)
                .allowCreateProcess(false)
                .allowNativeAccess(false)
                .allowIO(true)
                .allowValueSharing(true)
                .allowEnvironmentAccess(EnvironmentAccess.NONE)
                .allowAllAccess(false)
                .useSystemExit(false)
                .option("js.strict","false")
                .option("js.ecmascript-version", ecmaScriptVersion)
                .option("js.esm-eval-returns-exports", "true")
                .option("log.level", ScriptIO.TRUFFLE_LOGGER_LEVEL);
        ctxBuilder.allowExperimentalOptions(true);

        setNashornCompatibilityMode(ctxBuilder);
        // Applied after the fixed options, so a key in getOtherOptions replaces any value set
        // above under the same key.
        ctxBuilder.options(options.getOtherOptions());

        if (options.isInteractive()) {
            ctxBuilder.option("js.shell", "true");
        }
        SecurityController securityController = options.getCachedSecurityController();
        // region LimitMaxStatements

        if (securityController != null) {
            // A limit of zero or below means no cap. With 100000, for example, counted sources in
            // this context may run 100000 statements before the limit trips.
            if (securityController.getLimitMaxStatements() > 0) {
                ctxBuilder.resourceLimits(ResourceLimits.newBuilder()
                        .statementLimit(securityController.getLimitMaxStatements(), LIMIT_STATEMENTS_FILTER)
                        .build());
            }
        }

        // endregion

        return ctxBuilder;
    }

    private static void setNashornCompatibilityMode(Context.Builder builder){
        // Always sets Nashorn compatibility to off.
        builder.option("js.nashorn-compat", "false");
    }
}

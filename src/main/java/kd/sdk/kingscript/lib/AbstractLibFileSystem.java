/*
 * Serves script modules to the GraalVM polyglot engine from a ScriptStore instead of from disk. A
 * read first resolves the requested path to a lookup path, through the abstract lookup hooks or
 * ScriptPaths. It then loads the source and either passes it through, decrypts it or transpiles
 * it, and wraps the result in a ByteSeekableByteChannel. Channels are held in the global cache
 * under a key built from the debuggable flag and the formatted path; outside prod mode each cache
 * hit is checked against the version in ScriptVersionManager. attachCompile and detachCompile
 * bracket a compile session. Writes and directory listing are unsupported.
 */
package kd.sdk.kingscript.lib;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessMode;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.sdk.kingscript.config.Env;
import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.lib.store.ScriptMixedStore;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.monitor.cost.Cost;
import kd.sdk.kingscript.monitor.cost.EngineCostType;
import kd.sdk.kingscript.transpiler.TransResult;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

import org.graalvm.polyglot.io.FileSystem;
import org.slf4j.Logger;

public abstract class AbstractLibFileSystem implements FileSystem {
    protected final static Logger logger = Logs.getLogger();
    protected final LibFileSystemContext context = new LibFileSystemContext();
    protected final ScriptStore scriptStore;
    private final TypeScriptLibTranspiler transpiler;
    /**
     * Combined per path with DebugConfig.isDebuggable to pick the cache key and the candidate file
     * paths, so debug and non-debug builds of one script are cached apart.
     */
    private boolean debug;
    /**
     * Holds the debug value saved by attachCompile, which detachCompile puts back.
     */
    private boolean beforeCompileDebugState;
    protected LibModule compileLibModule;
    public AbstractLibFileSystem(TypeScriptLibTranspiler transpiler, ScriptStore scriptStore, boolean debug) {
        this.transpiler = transpiler;
        this.debug = debug;
        this.scriptStore = scriptStore;
    }
    /**
     * Registers the module under the empty-string name and forces debug on. Calls must alternate
     * with detachCompile: a second attach before a detach would save the forced true value as the
     * one to restore. The casts require the store to be a ScriptMixedStore and this object to be a
     * LibFileSystem, or a ClassCastException is thrown.
     */
    public void attachCompile(LibModule compileLibModule) {
        getLibModules().put("", compileLibModule);
        ((ScriptMixedStore) this.scriptStore).setLibFileSystem((LibFileSystem) this);
        this.compileLibModule = compileLibModule;
        this.beforeCompileDebugState = this.debug;
        this.debug = true;
    }
    public void detachCompile() {
        getLibModules().remove("");
        ((ScriptMixedStore) this.scriptStore).setLibFileSystem((LibFileSystem) this);
        this.compileLibModule = null;
        this.debug = beforeCompileDebugState;
    }
    /**
     * A compile session counts as attached exactly while compileLibModule is non-null.
     */
    public boolean isCompileAttached() {
        return this.compileLibModule != null;
    }
    public LibFileSystemContext getLibFileSystemContext() {
        return context;
    }
    public ScriptStore getScriptStore(){
        return scriptStore;
    }
    private Path makeRootPath(String path) {
        return Paths.get(path);
    }
    /**
     * Subclasses resolve a module name plus candidate paths to an existing lookup path, or return
     * null when none exists.
     */
    protected abstract String tryLookupPaths(String moduleName, String... tryPaths);
    protected abstract String tryLookupPath(String filePath, String moduleName);
    protected abstract Map<String,LibModule> getLibModules();
    protected abstract Set<String> getLibModuleNameSetWithAlias();
    @Override
    public Path parsePath(URI uri) {
        return makeRootPath(uri.toString());
    }
    @Override
    public Path parsePath(String path) {
        return makeRootPath(path);
    }
    /**
     * Accepts every path without checking; a missing script surfaces later as a ScriptException
     * from newByteChannel.
     */
    @Override
    public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
    }
    @Override
    public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
        throw new UnsupportedOperationException();
    }
    @Override
    public void delete(Path path) throws IOException {
        throw new UnsupportedOperationException();
    }
    /**
     * The open options and attributes are ignored; every channel returned is read-only.
     */
    @Override
    public ByteSeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
        return newByteChannel(path.toString());
    }
    /**
     * When KingScriptContext.get() returns a context, the channel is also recorded there as the
     * last one loaded.
     */
    public ByteSeekableByteChannel newByteChannel(String path) throws IOException {
        ByteSeekableByteChannel bc =  doNewByteChannel(path);
        KingScriptContext ctx = KingScriptContext.get();
        if(ctx != null) {
            ctx.setLastLoaded(bc);
        }
        return bc;
    }
    private String getLibFileSystemCacheKey(boolean debuggable, String formattedFilePath){
        return (debuggable ? "1#" : "0#") + formattedFilePath;
    }
    /**
     * Always false in prod mode. Otherwise true when no version is recorded, when nothing is
     * cached under the key, or when the cached version differs. The version is looked up with the
     * raw scriptPath, while the key uses the formatted path.
     */
    public boolean hasUpdated(String scriptPath) {
        if(Env.isProdMode()) {
            return false;
        }
        String cacheVersion = ScriptVersionManager.getVersion(scriptPath, getLibModules().values());
        Collection<LibModule> libModules = getLibModules().values();
        String formattedFilePath = ScriptPathFormat.format(scriptPath, libModules);
        boolean debuggable = debug && DebugConfig.isDebuggable(formattedFilePath);
        String cacheKey = getLibFileSystemCacheKey(debuggable, formattedFilePath);
        ByteSeekableByteChannel bc = GlobalCache.get().getLibFileSystemCache().get(cacheKey);
        return cacheVersion == null || bc == null || !cacheVersion.equals(bc.getVersion());
    }
    private ByteSeekableByteChannel doNewByteChannel(String path) {
        // The Cost records the load time under engine_load_script for this path.
        try (Cost cost = Collector.cost(EngineCostType.engine_load_script.name(), path)) {
            Map<String, ByteSeekableByteChannel> cache = GlobalCache.get().getLibFileSystemCache();
            // Backslashes become slashes, so "@m\\a.ts" and "@m/a.ts" resolve and cache alike.
            String filePath = path.replace('\\', '/');
            boolean isGlobalPath = false;
            // A path counts as global when it starts with "/@" or "@", or when the current module
            // is in dev mode. Only global paths are checked in the cache before being resolved;
            // other paths are resolved first and cached under their resolved script path.
            if(filePath.startsWith("/@") || filePath.startsWith("@") ||
                    (context.getLibModule() != null && context.getLibModule().isDevMode())) {
                isGlobalPath = true;
            }
            Collection<LibModule> libModules = getLibModules().values();
            String formattedFilePath = ScriptPathFormat.format(filePath, libModules);
            boolean debuggable = debug && DebugConfig.isDebuggable(formattedFilePath);
            if(isGlobalPath) {
                String cacheKey = getLibFileSystemCacheKey(debuggable, formattedFilePath);
                ByteSeekableByteChannel bc = cache.get(cacheKey);
                if (bc != null) {
                    // In prod mode the shared cached instance is returned as is. Outside prod
                    // mode, a matching version yields a copy with its own unread stream. A
                    // mismatch evicts both the debug and the non-debug entries, so neither stale
                    // build survives.
                    if (Env.isProdMode()) {
                        return bc; //global cache always valid;
                    } else {
                        String version = ScriptVersionManager.getVersion(formattedFilePath, libModules);
                        if (Objects.equals(bc.getVersion(), version)) {
                            return bc.copy();
                        }
                        cache.remove(cacheKey);
                        cache.remove(getLibFileSystemCacheKey(!debuggable,formattedFilePath));
                    }
                }
            }
            String lookupPath = null;
            // Splits the path into moduleName and scriptPath, matching against the known module
            // names including aliases.
            PathResolver pr = PathResolver.resolve(filePath, getLibModuleNameSetWithAlias());
            // Scoped ("@...") modules are tried against each candidate file path that
            // ScriptPaths.tryPaths derives for the debug mode.
            if (filePath.startsWith("/@") || pr.moduleName.startsWith("@")) {
                String basePath = pr.scriptPath;
                String[] tryPaths = ScriptPaths.tryPaths(basePath, debuggable);
                lookupPath = tryLookupPaths(pr.moduleName, tryPaths);
            }
            if (lookupPath == null) {
                // Fallback resolution. If it also fails, the error lists the modules and the
                // contents of the script_modules directory, to show what was available.
                lookupPath = ScriptPaths.tryLookupPath(filePath, pr, this, debuggable);
                if (lookupPath == null) {
                    File modelDir = new File(JarLibModuleLoader.SCRIPT_MODULES_DIR);
                    String msg = "Lib file does not exists: path=" + path + ", scriptStore=" + scriptStore + ", modules=" + libModules + ", " + JarLibModuleLoader.SCRIPT_MODULES_DIR + "=" +
                            (modelDir.exists() && modelDir.isDirectory() ? Arrays.asList(modelDir.list()) : "not_exists");
                    logger.error(msg);
                    throw new ScriptException(msg);
                }
            }
            // Precondition: the context must have a current module here, because getScriptPath is
            // called on it unconditionally.
            LibModule currentLibModule = context.getLibModule();
            if (!isGlobalPath && currentLibModule.isDevMode()) {
                isGlobalPath = true; //a dev-mode module lib is also treated as a global lib
            }
            String scriptPath = currentLibModule.getScriptPath(lookupPath);
            String formattedScriptPath = ScriptPathFormat.format(scriptPath, libModules);
            context.setLastLoadFullPath(scriptPath);
            context.setLastLoadFullPath(formattedScriptPath);
            // A second cache check, keyed by the resolved script path, so different requested
            // paths that resolve to one file share a single entry.
            String cacheKey = getLibFileSystemCacheKey(debuggable, formattedScriptPath);
            ByteSeekableByteChannel bc = cache.get(cacheKey);
            if (bc != null) {
                if (Env.isProdMode()) {
                    return bc; //global cache always valid;
                } else {
                    String version = ScriptVersionManager.getVersion(formattedScriptPath, libModules);
                    if (Objects.equals(bc.getVersion(), version)) {
                        return bc.copy();
                    }
                    cache.remove(cacheKey);
                    cache.remove(getLibFileSystemCacheKey(!debuggable,formattedScriptPath));
                }
            }
            ScriptInfo scriptInfo = scriptStore.load(lookupPath);
            if (scriptInfo == null) {
                throw new ScriptException("Lib file does not exists: path=" + path + ", lookupPath=" + lookupPath);
            }
            String originalScript = scriptInfo.getScript();
            String version = scriptInfo.getVersion();
            String compiledScript;
            SourceMap sourceMap = null;
            // The transform is chosen by the lower-cased lookup path. ".d.ts" and ".js" pass
            // through unchanged; for example, "Foo.JS" becomes "foo.js" and is not transpiled.
            // Crypto scripts are decrypted, and anything else is transpiled and keeps its source
            // map.
            String lw = lookupPath.toLowerCase();
            if (lw.endsWith(".d.ts") || lw.endsWith(".js")) {
                compiledScript = originalScript;
            } else if(CryptoUtil.isCryptoScript(lw)) {
                compiledScript = CryptoUtil.decrypt(originalScript);
            } else {
                TransResult transResult = transpiler.trans(originalScript, scriptPath, scriptInfo);
                compiledScript = transResult.getCode();
                sourceMap = transResult.getSourceMap();
            }
            bc = new ByteSeekableByteChannel(scriptPath, formattedScriptPath, lookupPath, originalScript, compiledScript, sourceMap, version, scriptInfo);
            cache.put(cacheKey, bc);
            if (isGlobalPath) {
                if(formattedFilePath.equals(formattedScriptPath)) {
                    cache.put(getLibFileSystemCacheKey(debuggable,formattedFilePath), bc);
                }
                // When the requested and resolved paths differ, ScriptVersionManager links them,
                // so that version lookups on the requested path find the resolved script.
                if(!formattedFilePath.equals(formattedScriptPath)) {
                    ScriptVersionManager.setSamePath(formattedFilePath, formattedScriptPath, libModules);
                }
            }
            // Records the loaded version; later non-prod cache hits are compared against it.
            ScriptVersionManager.setVersion(formattedScriptPath, version, libModules);
            return bc;
        }
    }
    @Override
    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
        throw new UnsupportedOperationException();
    }
    /**
     * Resolves the path against "/" and normalizes it; for example, "a/../b.ts" becomes "/b.ts".
     */
    @Override
    public Path toAbsolutePath(Path path) {
        return Paths.get("/").resolve(path).normalize();
    }
    @Override
    public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
        return toAbsolutePath(path);
    }
    @Override
    public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
        return Collections.singletonMap("isRegularFile", true);
    }
    @Override
    public String getSeparator() {
        return "/";
    }
    @Override
    public String getMimeType(Path path) {
        return "application/javascript+module";
    }
}

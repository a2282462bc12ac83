/*
 * Replaces a JS realm's default ES module loader so that module resolution and loading both pass
 * through LibFileSystem hooks and VersionedModuleLoader. install puts an instance into the realm's
 * private moduleLoader field by reflection. resolveImportedModule resolves relative specifiers
 * against the referring script's actual file and hands them to loadModuleFromUrl, which lets
 * VersionedModuleLoader decide against the module map and uses the default load as its fallback.
 * Other specifiers get the default resolution. loadModule lets VersionedModuleLoader supply a
 * record first. Each enter hook is paired with its leave hook in a finally block.
 */
package kd.sdk.kingscript.lib.version;

import com.oracle.js.parser.ir.Module;
import com.oracle.truffle.api.TruffleFile;
import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.js.runtime.Errors;
import com.oracle.truffle.js.runtime.JSRealm;
import com.oracle.truffle.js.runtime.objects.DefaultESModuleLoader;
import com.oracle.truffle.js.runtime.objects.JSModuleData;
import com.oracle.truffle.js.runtime.objects.JSModuleRecord;
import com.oracle.truffle.js.runtime.objects.ScriptOrModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibFileSystem;

/**
 * 引擎的ES模块加载器：模块的解析与加载经过LibFileSystem的钩子与VersionedModuleLoader(脚本版本更新后重新加载)
 */
public final class KingScriptModuleLoader extends DefaultESModuleLoader {

    /**
     * 为引擎的realm安装模块加载器(JSRealm的moduleLoader字段不公开)
     */
    public static void install(JSRealm realm, LibFileSystem libFileSystem) {
        try {
            // The field is looked up by name, so a realm class without it fails here with
            // ScriptException.
            Field field = JSRealm.class.getDeclaredField("moduleLoader");
            field.setAccessible(true);
            field.set(realm, new KingScriptModuleLoader(realm, libFileSystem));
        } catch (ReflectiveOperationException e) {
            throw new ScriptException(e);
        }
    }

    private final LibFileSystem libFileSystem;

    private KingScriptModuleLoader(JSRealm realm, LibFileSystem libFileSystem) {
        super(realm);
        this.libFileSystem = libFileSystem;
    }

    @Override
    public JSModuleRecord resolveImportedModule(ScriptOrModule referrer, Module.ModuleRequest moduleRequest) {
        // Called before the try, so the leave hook runs only after a matching enter; the finally
        // runs it even when resolution throws.
        libFileSystem.enterResolveImportedModule(referrer, moduleRequest);
        try {
            Source source = referrer == null ? null : referrer.getSource();
            String specifier = moduleRequest.getSpecifier();
            // 相对路径按脚本文件解析：evalPath的Source以脚本路径为URI；导入加载的模块按LibFileSystem实际读取的脚本文件(如包的index.ts)
            String path = source == null || !specifier.startsWith(".") ? null
                    : source.getPath() != null ? '/' + libFileSystem.newByteChannel(source.getPath()).getScriptPath() : source.getURI().getPath();
            // path stays null for specifiers that do not start with "." or when there is no
            // referrer source. For a referrer with a file path, it is the script file that
            // LibFileSystem actually opened, with a leading slash; otherwise it is the URI path.
            // For example, a referrer read from pkg/index.ts that imports ./util gives
            // /pkg/index.ts and then resolves to /pkg/util.
            if (path != null) {
                // resolveSibling swaps the referrer's file name for the specifier, and
                // getCanonicalFile removes "." and ".." segments before the path is used as the
                // canonical path.
                TruffleFile file = realm.getEnv().getPublicTruffleFile(path).resolveSibling(specifier).getCanonicalFile();
                return loadModuleFromUrl(referrer, moduleRequest, file, file.getPath());
            }
            return super.resolveImportedModule(referrer, moduleRequest);
        } catch (IOException e) {
            // I/O failures, such as opening the referrer's script or canonicalizing the path,
            // become JS errors.
            throw Errors.createErrorFromException(e);
        } finally {
            libFileSystem.leaveResolveImportedModule(referrer, moduleRequest);
        }
    }

    @Override
    protected JSModuleRecord loadModuleFromUrl(ScriptOrModule referrer, Module.ModuleRequest moduleRequest, TruffleFile moduleFile,
                                               String canonicalPath) throws IOException {
        try {
            // The supplier cannot throw a checked IOException, so it wraps it in
            // UncheckedIOException; the catch below unwraps it so the caller gets the original
            // IOException.
            return VersionedModuleLoader.resolveImport(canonicalPath, moduleMap, () -> {
                try {
                    return super.loadModuleFromUrl(referrer, moduleRequest, moduleFile, canonicalPath);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    @Override
    public JSModuleRecord loadModule(Source source, JSModuleData moduleData) {
        libFileSystem.enterLoadModule(source, moduleData);
        try {
            // A null record means VersionedModuleLoader did not handle this source, so the default
            // loader takes over.
            JSModuleRecord record = VersionedModuleLoader.loadModule(source, moduleMap, moduleData, this);
            return record != null ? record : super.loadModule(source, moduleData);
        } finally {
            libFileSystem.leaveLoadModule(source, moduleData);
        }
    }
}

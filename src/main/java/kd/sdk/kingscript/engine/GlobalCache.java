/*
 * Process-wide singleton holding the script caches: transpile results, library file channels,
 * stored script info, loaded ES module records and the last versioned path for each module. The
 * first three are LRU maps capped at 4096 entries and wrapped with Collections.synchronizedMap,
 * and the two module maps are ConcurrentHashMaps. clearAllCache empties all five maps, clears
 * script versions when they are held in local memory, replaces the shared polyglot engine and
 * clears the Babel engine cache. log writes the five map sizes at info level.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.js.runtime.objects.JSModuleRecord;
import com.oracle.truffle.js.runtime.util.LRUCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.transpiler.TransResult;

import org.slf4j.Logger;

public final class GlobalCache {
    private static final Logger logger = Logs.getLogger();
    private static final GlobalCache INSTANCE = new GlobalCache();

    public static GlobalCache get() {
        return INSTANCE;
    }

    // region transpilerCache

    private final Map<String, TransResult> transpilerCache = Collections
            .synchronizedMap(new LRUCache<>(4096));

    /**
     * Returns the live map, not a copy; as Collections.synchronizedMap requires, code that
     * iterates it must synchronize on the returned map.
     */
    public Map<String, TransResult> getTranspilerCache() {
        return transpilerCache;
    }

    // endregion

    // region libFileSystemCache

    private final Map<String, ByteSeekableByteChannel> libFileSystemCache = Collections
            .synchronizedMap(new LRUCache<>(4096));

    /**
     * Same live synchronized LRU map rules as the transpiler cache: at most 4096 entries, and
     * iteration needs a lock on the map.
     */
    public Map<String, ByteSeekableByteChannel> getLibFileSystemCache() {
        return libFileSystemCache;
    }

    // endregion

    // region storeFileCache

    private final Map<String, ScriptInfo> storeFileCache = Collections
            .synchronizedMap(new LRUCache<>(4096));

    public Map<String, ScriptInfo> getStoreFileCache() {
        return storeFileCache;
    }

    // endregion

    // region esModuleMap

    private final Map<String, JSModuleRecord> esModuleMap = new ConcurrentHashMap<>();

    /**
     * Returns the live ConcurrentHashMap, so null keys and values are rejected.
     */
    public Map<String, JSModuleRecord> getESModuleMap() {
        return esModuleMap;
    }

    // endregion

    // region esModuleLastVersionedPathMap

    private Map<String, String> esModuleLastVersionedPathMap = new ConcurrentHashMap<>();

    public Map<String, String> getESModuleLastVersionedPathMap() {
        return esModuleLastVersionedPathMap;
    }

    // endregion

    private GlobalCache() {}

    public void clearAllCache() {
        transpilerCache.clear();
        libFileSystemCache.clear();
        ScriptVersionManager.clearAllIfLocalMemoryStore();
        storeFileCache.clear();
        esModuleMap.clear();
        esModuleLastVersionedPathMap.clear();
        // Only swaps in a new shared Engine; script engines already built on the old one keep
        // using it.
        InternalEngineFactory.clearEngineCache();
        BabelTranspiler.clearEngineCache();
    }

    /**
     * Sizes are read one map at a time, so under concurrent use the report is not a single
     * snapshot.
     */
    public void log() {
        StringBuilder msg = new StringBuilder(1024);
        msg.append("\n----GlobalCache----");
        msg.append("\ntranspiler:    ").append(transpilerCache.size());
        msg.append("\nlibFileSystem: ").append(libFileSystemCache.size());
        msg.append("\nstoreFile:     ").append(storeFileCache.size());
        msg.append("\nmodule:        ").append(esModuleMap.size());
        msg.append("\nmoduleVersion: ").append(esModuleLastVersionedPathMap.size());
        msg.append("\n---------------------------");
        logger.info(msg.toString());
    }
}

/*
 * Tracks which library module and script path the loader is working in, as a stack of
 * CurrentLibPath frames. It also keeps a map from each recorded script path to the module that
 * supplied it. setLastLoad updates the top frame after a lookup. switchTo pushes a frame for a
 * script about to run, finding its module in that map, and the returned closeable pops the frame
 * again.
 */
package kd.sdk.kingscript.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件系统上下文
 */
public final class LibFileSystemContext {

    private LibFileSystemContext parent;

    private static class CurrentLibPath {
        CurrentLibPath parent;
        String path;
        LibModule libModule;

    }

    public interface CurrentLibPathCloseable extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * The bottom frame starts with a null path and a null module.
     */
    private CurrentLibPath current = new CurrentLibPath();
    private final Map<String, LibModule> pathMap = new HashMap<>();

    /**
     * 获取当前脚本路径
     *
     * @return 路径
     */
    public String getPath() {
        return current.path;
    }

    /**
     * 获取当前库模块
     *
     * @return 库模块
     */
    public LibModule getLibModule() {
        return current.libModule;
    }

    /**
     * 设置上一次加载
     *
     * @param libModule 库模块
     * @param path      路径
     */
    public void setLastLoad(LibModule libModule, String path) {
        // The module may rewrite the lookup path before it is stored; memory modules return it
        // unchanged.
        path = libModule.getScriptPath(path);
        current.libModule = libModule;
        current.path = path;
        // The map is keyed by the formatted path so that switchTo's formatted retry can match it.
        pathMap.put(ScriptPathFormat.format(path), current.libModule);
    }

    /**
     * 设置最后加载完整路径
     *
     * @param fullPath 完整路径
     */
    public void setLastLoadFullPath(String fullPath) {
        // Binds the path to whatever module setLastLoad last stored, so it must follow that call.
        pathMap.put(fullPath, current.libModule);
    }

    /**
     * 切换
     *
     * @param scriptPath 脚本路径
     * @return 对象
     */
    public CurrentLibPathCloseable switchTo(String scriptPath) {
        CurrentLibPath last = new CurrentLibPath();
        // A null path pushes a copy of the current frame.
        if (scriptPath == null) {
            last.path = current.path;
            last.libModule = current.libModule;
        } else {
            // Tries the exact path first, then the formatted one. The module stays null if the
            // path was never recorded.
            last.libModule = pathMap.get(scriptPath);
            if (last.libModule == null) {
                last.libModule = pathMap.get(ScriptPathFormat.format(scriptPath));
            }
            last.path = scriptPath;
        }

        last.parent = current;
        current = last;
        // Close pops whichever frame is current, so closes must run in reverse order of switchTo
        // calls.
        return () -> {
            current = current.parent;
        };
    }

    @Override
    public String toString() {
        return current.path == null ? "" : current.path;
    }
}

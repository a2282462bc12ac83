/*
 * Reduces a physical script path to its module-style form. Backslashes become slashes, then
 * everything before the node_modules/, script_modules/ or src/script/ marker is cut. src/script/
 * paths are renamed to the first dev-mode module that can find them. Finally a leading slash
 * before a scoped name, the compiled suffix, an index file name and the .ts or .js extension are
 * stripped.
 */
package kd.sdk.kingscript.lib;

import java.util.Collection;

import kd.sdk.kingscript.exception.ScriptException;

public final class ScriptPathFormat {
    private static final String script_modules_dir = "script_modules/";
    private static final int script_modules_dir_len = script_modules_dir.length();
    private static final String project_src_script_path = "src/script/";
    private static final int project_src_script_path_len = project_src_script_path.length();

    public static String format(String scriptPath) {
        return format(scriptPath, null);
    }

    public static String format(String scriptPath, Collection<LibModule> libModules) {
        if (scriptPath == null) {
            throw new ScriptException("ScriptPathFormat: scriptPath can't be null");
        }

        scriptPath = scriptPath.replace('\\', '/');
        // 12 is the length of "node_modules" without its slash. For example,
        // "x/node_modules/@a/b/index.ts" becomes "/@a/b/index.ts", then "@a/b". A name that isn't
        // scoped keeps its slash: "/lodash/map".
        int p = scriptPath.indexOf("node_modules/");
        if (p != -1) {
            // keeps the leading '/' after "node_modules"
            scriptPath = scriptPath.substring(p + 12);
        } else {
            p = scriptPath.indexOf(script_modules_dir);
            if (p != -1) {
                scriptPath = scriptPath.substring(p + script_modules_dir_len);
            } else {
                p = scriptPath.indexOf(project_src_script_path);
                if (p != -1) {
                    boolean findProjectModule = false;
                    if (libModules != null) {
                        for (LibModule libModule : libModules) {
                            // For example, "p/src/script/a/b.ts" found by module "app" becomes
                            // "app/a/b", while with no such module it becomes "src/script/a/b".
                            if (libModule.isDevMode() && libModule.tryLookupPath(scriptPath) != null) {
                                findProjectModule = true;
                                scriptPath = libModule.getName() + '/' + scriptPath.substring(p + project_src_script_path_len);
                                break;
                            }
                        }
                    }
                    if (!findProjectModule) {
                        scriptPath = scriptPath.substring(p);
                    }
                }
            }
        }

        if (scriptPath.startsWith("/@")) {
            scriptPath = scriptPath.substring(1);
        }
        // ".c.min" does not end in ".c", so the two checks never overlap. Both "a.ts.c" and
        // "a.ts.c.min" end up as "a".
        if (scriptPath.endsWith(ScriptPaths.COMPILED_SUFFIX)) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - ScriptPaths.COMPILED_SUFFIX.length());
        } else if (scriptPath.endsWith(ScriptPaths.COMPILED_MIN_SUFFIX)) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - ScriptPaths.COMPILED_MIN_SUFFIX.length());
        }
        // Index names are checked before plain extensions, so "m/index.ts" becomes "m" rather than
        // "m/index". The numbers 9, 6 and 3 are the lengths of "/index.ts" (or "/index.js"),
        // "/index" and ".ts" (or ".js").
        if (scriptPath.endsWith("/index.ts") || scriptPath.endsWith("/index.js")) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - 9);
        } else if (scriptPath.endsWith("/index")) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - 6);
        } else if (scriptPath.endsWith(".ts") || scriptPath.endsWith(".js")) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - 3);
        }
        return scriptPath;
    }
}

/*
 * Contract for turning a loaded script, identified by its file path and script path, into a
 * TransResult.
 */
package kd.sdk.kingscript.lib;

import kd.sdk.kingscript.transpiler.TransResult;

public interface TypeScriptLibTranspiler {
    TransResult trans(String filePath, String scriptPath, ScriptInfo scriptInfo);
}

/*
 * Lists the file names to try for an import path, in the order compiled .ts, plain .ts, then .js.
 * Each form is tried as a file and as an index inside a directory. tryLookupPath probes an
 * AbstractLibFileSystem in that same order and stops at the first hit.
 */
package kd.sdk.kingscript.lib;

public final class ScriptPaths {
	public static final String COMPILED_SUFFIX = ".c";
	public static final String COMPILED_MIN_SUFFIX = ".c.min";

	/**
	 * A path that already has an extension is the only candidate. Otherwise, "a/b" with debuggable
	 * false gives "a/b.ts.c.min", "a/b/index.ts.c.min", "a/b.ts", "a/b/index.ts", "a/b.js" and
	 * "a/b/index.js".
	 */
	static String[] tryPaths(String basePath, boolean debuggable) {
		if (basePath.endsWith(".ts") || basePath.endsWith(".js")) {
			return new String[]{basePath,};
		}
		String compiledSuffix = debuggable ? COMPILED_SUFFIX : COMPILED_MIN_SUFFIX;// .c .c.min
		return new String[]{
				basePath + ".ts" + compiledSuffix,
				basePath + "/index.ts" + compiledSuffix,
				basePath + ".ts",
				basePath + "/index.ts",
				basePath + ".js",
				basePath + "/index.js",
		};
	}

	/**
	 * The resolved parts are first tried as they are, and a path with an explicit extension stops
	 * there. With an empty scriptPath, the file form is probed at the root as moduleName plus
	 * suffix, while the index form is probed inside the module. For example, ("lodash", "") tries
	 * ("", "lodash.ts.c") and then ("lodash", "/index.ts.c").
	 */
	static String tryLookupPath(String filePath, PathResolver resolver, AbstractLibFileSystem libFileSystem, boolean debuggable) {
		String lookupPath = libFileSystem.tryLookupPath(resolver.moduleName, resolver.scriptPath);
		if (lookupPath == null) {
			if (filePath.endsWith(".ts") || filePath.endsWith(".js")) {
				return lookupPath;
			}
			String compiledSuffix = debuggable ? COMPILED_SUFFIX : COMPILED_MIN_SUFFIX;// .c .c.min
			if (resolver.scriptPath.isEmpty()) {
				lookupPath = libFileSystem.tryLookupPath("", resolver.moduleName + ".ts" + compiledSuffix);
			} else {
				lookupPath = libFileSystem.tryLookupPath(resolver.moduleName, resolver.scriptPath + ".ts" + compiledSuffix);
			}
			if (lookupPath == null) {
				lookupPath = libFileSystem.tryLookupPath(resolver.moduleName, resolver.scriptPath + "/index.ts" + compiledSuffix);
			}
			if (lookupPath == null) {
				if (resolver.scriptPath.isEmpty()) {
					lookupPath = libFileSystem.tryLookupPath("", resolver.moduleName + ".ts");
				} else {
					lookupPath = libFileSystem.tryLookupPath(resolver.moduleName, resolver.scriptPath + ".ts");
				}
				if (lookupPath == null) {
					lookupPath = libFileSystem.tryLookupPath(resolver.moduleName, resolver.scriptPath + "/index.ts");
				}
				if (lookupPath == null) {
					if (resolver.scriptPath.isEmpty()) {
						lookupPath = libFileSystem.tryLookupPath("", resolver.moduleName + ".js");
					} else {
						lookupPath = libFileSystem.tryLookupPath(resolver.moduleName, resolver.scriptPath + ".js");
					}
					if (lookupPath == null) {
						lookupPath = libFileSystem.tryLookupPath(resolver.moduleName, resolver.scriptPath + "/index.js");
					}
				}
			}
		}
		return lookupPath;
	}
}

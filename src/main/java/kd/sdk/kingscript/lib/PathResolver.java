/*
 * Splits an import path into a module name and a script path inside that module. Results are
 * cached by the raw path string in a static concurrent map. The cache key leaves out
 * moduleNameSet, so the first resolution of a path holds for later calls whatever set they pass.
 */
package kd.sdk.kingscript.lib;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class PathResolver {
	final String moduleName;
	final String scriptPath;

	private PathResolver(String moduleName, String scriptPath) {
		this.moduleName = moduleName;
		this.scriptPath = scriptPath;
	}

	private static final Map<String, PathResolver> pathMap = new ConcurrentHashMap<>();

	/**
	 * Trying a plain get first lets cache hits skip computeIfAbsent.
	 */
	public static PathResolver resolve(String path, Set<String> moduleNameSet) {
		PathResolver ret = pathMap.get(path);
		if (ret == null) {
			ret = pathMap.computeIfAbsent(path, k -> doResolve(k, moduleNameSet));
		}
		return ret;
	}

	private static PathResolver doResolve(String path, Set<String> moduleNameSet) {
		if (path.length() > 0 && path.charAt(0) == '/') {
			path = path.substring(1);
		}
		if (path.startsWith("./")) {
			return new PathResolver("", path);
		} else {
			for (String moduleName : moduleNameSet) {
				if (path.equals(moduleName)) {
					return new PathResolver(moduleName, "");
				}
				if (path.startsWith(moduleName + '/')) {
					return new PathResolver(moduleName, path.substring(moduleName.length() + 1));
				}
			}
			Path pp = Paths.get(path);
			int nameCount = pp.getNameCount();
			if (nameCount < 2) {
				return new PathResolver("", path);
			} else {
				String moduleName, scriptPath;
				if (nameCount >= 2 && path.charAt(0) == '@') {
					moduleName = pp.subpath(0, 2).toString().replace('\\', '/');
					if (nameCount > 2) {
						scriptPath = pp.subpath(2, nameCount).toString().replace('\\', '/');
					} else {
						scriptPath = "";
					}
				} else {
					moduleName = pp.getName(0).toString();
					scriptPath = pp.subpath(1, nameCount).toString().replace('\\', '/');
				}
				return new PathResolver(moduleName, scriptPath);
			}
		}
	}
}

/*
 * Represents one script library held in a ScriptStore. parsePackageJson reads package.json from
 * the store root to set the module's name, version and dependency keys, and it computes fullPath,
 * which every lookup method prefixes to the paths it checks. parseModuleWithDependencies then
 * walks those dependencies recursively into a flat list, skipping names already in the shared set.
 * Lookups check the fullPath-prefixed path first and, for stores that are not file stores, fall
 * back to the bare path. listTypes scans the local directory at fullPath for .ts files and tags
 * each one with the module version.
 */
package kd.sdk.kingscript.lib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.InvalidPathException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.util.Tuple;

public class LibModuleOfStore extends AbstractLibModule {
	/**
	 * Keys read from the package.json object, which is found under the name held in modulePackage.
	 */
	private static final String package_build_time = "buildTime";
	private static final String package_version = "version";
	private static final String package_name = "name";
	private static final String package_dependencies = "dependencies";
	private static final String modulePackage = "package.json";

	@Override
	public List<String> listTypes() {
		List<String> list = new ArrayList<>(128);
		collectTypes(new File(fullPath), name, list);
		Collections.sort(list);
		return list;
	}

	/**
	 * Walks the tree recursively: a subdirectory adds its own name to the prefix, and a file keeps
	 * its directory's prefix. For example, with name "lib", version "1.0.0" and a file a/b.ts
	 * under fullPath, the entry is "lib/a/b.ts&v=1.0.0". Files that don't end in .ts are skipped.
	 */
	private void collectTypes(File root, String pathPrefix, List<String> cc) {
		if (root.isFile()) {
			String fileName = root.getName();
			String versionParameter = "&v=" + getVersion();
			if (fileName.toLowerCase().endsWith(".ts")) {
				cc.add(pathPrefix + '/' + fileName + versionParameter);
			}
		} else if (root.isDirectory()) {
			for (File file : root.listFiles()) {
				collectTypes(file, file.isDirectory() ? (pathPrefix + '/' + file.getName()) : pathPrefix, cc);
			}
		}
	}

	@Override
	public String tryLookupPath(String path) {
		String ret;
		boolean onlyPath = false;
		if (path.startsWith(fullPath) && new File(path).exists()) {
			ret = path;
			onlyPath = true;
		} else {
			try {
				ret = fullPath + path;
			} catch (InvalidPathException e) {
				ret = path;
				onlyPath = true;
			}
		}

		if (scriptStore.exists(ret.replace('\\', '/').replace("//", "/"))) {
			return ret;
		} else if (!onlyPath && !scriptStore.isFileStore()) {
			ret = path;
			if (scriptStore.exists(ret.replace('\\', '/').replace("//", "/"))) {
				return ret;
			}
		}
		return null;
	}

	@Override
	public Tuple<Integer, String> tryLookupPaths(String... paths) {
		String[] pp = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			pp[i] = (fullPath + paths[i]).replace('\\', '/').replace("//", "/");
		}
		int p = scriptStore.exists(pp);
		if (p != -1) {
			return new Tuple<>(p, pp[p]);
		} else if (!scriptStore.isFileStore()) {
			// When fullPath is empty, the prefixed candidates are the same as the bare ones, so a
			// second pass would only repeat the first.
			if (!fullPath.isEmpty()) {
				for (int i = 0; i < paths.length; i++) {
					pp[i] = paths[i].replace('\\', '/').replace("//", "/");
				}
				p = scriptStore.exists(pp);
				if (p != -1) {
					return new Tuple<>(p, pp[p]);
				}
			}
		}
		return null;
	}

	@Override
	public String getScriptPath(String lookupPath) {
		String scriptPath;
		if (fullPath != null && !fullPath.isEmpty() && lookupPath.startsWith(fullPath)) {
			scriptPath = lookupPath.substring(fullPath.length());
		} else {
			scriptPath = lookupPath;
		}
		if (name != null && !name.isEmpty()) {
			if (scriptPath.startsWith(name + '/')) {
				return scriptPath;
			}
			return name + '/' + scriptPath;
		} else {
			if (!scriptPath.isEmpty() && scriptPath.charAt(0) == '/') {
				scriptPath = scriptPath.substring(1);
			}
			return scriptPath;
		}
	}

	//区分本地文件和数据库存储结构 获取依赖分开解析
	List<LibModuleOfStore> parseModuleWithDependencies(String rootPath, Set<String> parsedModuleNameSet) {
		// With a file store, a ScriptException caused by FileNotFoundException makes this module
		// alone the result, and any other failure propagates.
		if (scriptStore.isFileStore()) {
			try {
				return parseByLocalFile(rootPath, parsedModuleNameSet, true);
			} catch (ScriptException e) {
				if (e.getCause() instanceof FileNotFoundException) {
					return Collections.singletonList(this);
				}
				throw e;
			}
		}
		// For other stores, any failure of the local-file walk falls back to the store walk.
		// Because forceParse is true for the root, the root is still included even if the failed
		// attempt already put its name into the set.
		try {
			return parseByLocalFile(rootPath, parsedModuleNameSet, true);
		} catch (Exception e) {
			return parseByDB(parsedModuleNameSet, true);
		}
	}

	/**
	 * Depth-first, with each module listed before its dependencies. Every dependency key becomes
	 * the store root path of a new module that shares this scriptStore. A name the set already
	 * holds adds nothing, which stops cycles and repeats.
	 */
	private List<LibModuleOfStore> parseByDB(Set<String> parsedModuleNameSet, boolean forceParse) {
		List<LibModuleOfStore> ret = new ArrayList<>();
		List<String> dependencies = parsePackageJson();
		if (parsedModuleNameSet.add(name) || forceParse) {
			ret.add(this);
			for (String dependency : dependencies) {
				LibModuleOfStore module = new LibModuleOfStore(dependency, scriptStore);
				ret.addAll(module.parseByDB(parsedModuleNameSet, false));
			}
		}
		return ret;
	}

	/**
	 * Dependencies are resolved as rootPath/node_modules/<name>, with rootPath being the top-level
	 * root passed down unchanged, so nested dependencies are all looked up in that one folder. If
	 * the folder does not exist on disk, no dependencies are added.
	 */
	private List<LibModuleOfStore> parseByLocalFile(String rootPath, Set<String> parsedModuleNameSet, boolean forceParse) {
		List<LibModuleOfStore> ret = new ArrayList<>();
		List<String> dependencies = parsePackageJson();
		if (parsedModuleNameSet.add(name) || forceParse) {
			ret.add(this);
			String dependencyPathPrefix = rootPath + "/node_modules/";
			if (new File(dependencyPathPrefix).exists()) {
				for (String dependency : dependencies) {
					LibModuleOfStore module = new LibModuleOfStore(dependencyPathPrefix + dependency, scriptStore);
					ret.addAll(module.parseByLocalFile(rootPath, parsedModuleNameSet, false));
				}
			}
		}
		return ret;
	}

	/**
	 * Must run before any lookup because it sets fullPath. For example, storeRootPath "a" and
	 * scriptRootPath "src" give "a/src/". Without package.json, the name is generated, the version
	 * keeps its default and the dependency list is empty.
	 */
	private List<String> parsePackageJson() {
		String rootPath = storeRootPath.isEmpty() ? "" : (storeRootPath + '/');
		fullPath = (rootPath + scriptRootPath).replace('\\', '/').replace("//", "/");
		if (!fullPath.endsWith("/")) {
			fullPath += '/';
		}

		String packageJson = (rootPath + modulePackage).replace("\\", "/").replace("//", "/");
		ScriptInfo scriptInfo = scriptStore.load(packageJson);
		// 如果没有package.json的模块（例如js-lingq等按照github模块结构存放的模块）
		// 生成从0递增编号的模块名
		if (scriptInfo != null) {
			JSONObject json = JSON.parseObject(scriptInfo.getScript());
			String moduleName = json.getString(package_name);
			if (moduleName != null) {
				setName(moduleName);
			} else {
				setNonePackageJsonModuleName();
			}
			setModuleVersion(json.getString(package_version), json.getString(package_build_time));

			JSONObject dependencies = json.getJSONObject(package_dependencies);
			if (dependencies != null) {
				return new ArrayList<>(dependencies.keySet());
			}
		} else {
			setNonePackageJsonModuleName();
		}
		return Collections.emptyList();
	}

	/**
	 * Shared by all instances, so generated names (none_package_json_module0,
	 * none_package_json_module1, and so on) never repeat within one JVM.
	 */
	private static final AtomicInteger nonePackageJsonSeq = new AtomicInteger();

	void setNonePackageJsonModuleName() {
		this.name = "none_package_json_module" + nonePackageJsonSeq.getAndIncrement();
	}

	void setScriptStore(ScriptStore scriptStore) {
		this.scriptStore = scriptStore;
	}

	/**
	 * name stays null until parsePackageJson or setName runs. moduleVersion keeps "1.0.0" unless a
	 * package.json sets it.
	 */
	private String name, alias, moduleVersion = "1.0.0";
	private final String storeRootPath;
	/**
	 * fullPath stays empty until parsePackageJson computes it.
	 */
	private String scriptRootPath = "", fullPath = "";
	protected boolean devMode = false;
	ScriptStore scriptStore;

	/**
	 * Leaves scriptStore null, so setScriptStore has to be called before any parse or lookup.
	 */
	public LibModuleOfStore(String rootPath) {
		this(rootPath, null);
	}

	LibModuleOfStore(String rootPath, ScriptStore scriptStore) {
		this.storeRootPath = rootPath;
		this.scriptStore = scriptStore;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
		// The alias is recomputed on every rename, so it always matches the current name.
		setAlias(LibModuleAlias.getAlias(name));
	}

	/**
	 * buildTime is parsed as "yyyy-MM-dd HH:mm:ss" in the default time zone, and its epoch
	 * milliseconds are appended, giving "1.2.0@<millis>". A missing or unparseable buildTime
	 * leaves the plain version.
	 */
	void setModuleVersion(String version, String buildTime) {
		Date date = null;
		if ((buildTime != null)) {
			try {
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(buildTime);
			} catch (ParseException ignored) {
			}
		}
		if (date == null) {
			this.moduleVersion = version;
		} else {
			this.moduleVersion = version + "@" + date.getTime();
		}
	}

	public String getAlias() {
		return alias;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	public String getStoreRootPath() {
		return storeRootPath;
	}

	public String getScriptRootPath() {
		return scriptRootPath;
	}

	@Override
	public void setScriptRootPath(String scriptRootPath) {
		this.scriptRootPath = scriptRootPath;
	}

	@Override
	public boolean isDevMode() {
		// A non-empty scriptRootPath counts as dev mode even when setDevMode was never called.
		return devMode || (scriptRootPath != null && !scriptRootPath.isEmpty());
	}

	@Override
	public void setDevMode() {
		this.devMode = true;
	}

	@Override
	public String getVersion() {
		return moduleVersion;
	}

	@Override
	public String toString() {
		return "{" +
				"name='" + name + '\'' +
				", alias='" + alias + '\'' +
				", version='" + moduleVersion + '\'' +
				", path='" + storeRootPath + '\'' +
				", fullPath='" + fullPath + '\'' +
				", scriptPath='" + scriptRootPath + '\'' +
				'}';
	}
}

/*
 * Collects the settings a script engine is built with: translation and debug option objects
 * created once per instance, a growable list of library modules, free-form string options, flags
 * for interactive mode, preheating, interop exception handling and logging, an optional script
 * store and a security controller. The constructor installs the default security controller, so a
 * fresh instance starts with both a controller and its cached counterpart. Callers change the
 * instance through setters and through the returned option objects before handing it to the
 * engine.
 */
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.debug.DebugOptions;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.security.CachedSecurityController;
import kd.sdk.kingscript.security.DefaultSecurityController;
import kd.sdk.kingscript.security.SecurityController;
import kd.sdk.kingscript.transpiler.TranslationOptions;

/**
 * 脚本运行环境的配置对象.
 */
@ConfigurableItem(desc = "脚本引擎选项")
public class ScriptOptions {
	/**
	 * 创建一个默认的脚本环境配置对象
	 * 
	 * @return 脚本环境配置对象
	 */
	public static ScriptOptions createDefault() {
		return new ScriptOptions();
	}

	private final TranslationOptions translationOptions = new TranslationOptions();

	private final DebugOptions debugOptions = new DebugOptions();

	private final Map<String, String> otherOptions = new HashMap<>();

	private final List<LibModule> libModules = new ArrayList<>();

	/**
	 * Kept in step with cachedSecurityController, because both are assigned only in
	 * setSecurityController.
	 */
	private SecurityController securityController;
	private SecurityController cachedSecurityController;
	private boolean interactive;

	/**
	 * Preheating defaults to on, while preheatScriptPaths stays null until it is set.
	 */
	private boolean preheat = true;
	private String[] preheatScriptPaths;

	private boolean catInteropException = true;

	private boolean logEnabled = false;

	private ScriptStore scriptStore;

	public ScriptOptions() {
		setSecurityController(DefaultSecurityController.INSTANCE);
	}

	public TranslationOptions getTranslationOptions() {
		return translationOptions;
	}

	public DebugOptions getDebugOptions() {
		return debugOptions;
	}

	public void addModule(LibModule libModule) {
		libModules.add(libModule);
	}

	/**
	 * Builds a fresh array on each call, so changes to it do not reach the module list, and
	 * modules added later do not appear in an earlier array.
	 */
	public LibModule[] getLibModules() {
		return libModules.toArray(new LibModule[libModules.size()]);
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public boolean isPreheat() {
		return preheat;
	}

	public void setPreheat(boolean preheat) {
		this.preheat = preheat;
	}

	public String[] getPreheatScriptPaths() {
		return preheatScriptPaths;
	}

	/**
	 * Stores the caller's array as given; calling with no arguments stores an empty array rather
	 * than null.
	 */
	public void setPreheatScriptPaths(String... preheatScriptPaths) {
		this.preheatScriptPaths = preheatScriptPaths;
	}

	public void option(String key, String value) {
		otherOptions.put(key, value);
	}

	/**
	 * Returns the live map, so edits by the caller change these options directly.
	 */
	public Map<String, String> getOtherOptions() {
		return otherOptions;
	}

	public boolean isCatInteropException() {
		return catInteropException;
	}

	public void setCatInteropException(boolean catInteropException) {
		this.catInteropException = catInteropException;
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public ScriptStore getScriptStore() {
		return scriptStore;
	}

	public void setScriptStore(ScriptStore scriptStore) {
		this.scriptStore = scriptStore;
	}

	public SecurityController getSecurityController() {
		return securityController;
	}

	public SecurityController getCachedSecurityController() {
		return cachedSecurityController;
	}

	/**
	 * Declared final because the constructor calls it; the cached controller is always rebuilt
	 * from the controller passed in here.
	 */
	public final void setSecurityController(SecurityController securityController) {
		this.securityController = securityController;
		this.cachedSecurityController = CachedSecurityController.of(securityController);
	}
}

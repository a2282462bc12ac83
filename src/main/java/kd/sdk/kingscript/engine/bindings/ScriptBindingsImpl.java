/*
 * Bundles the engine-scope and global-scope bindings of one GraalJS script engine, a handle to the
 * script's global this object, and the export value that is set after a run. The binding
 * operations delegate to the engine-scope wrapper, and the write operations first reject keys that
 * begin with polyglot.js.; the global-scope wrapper is reachable only through getGlobalBinding.
 * getScriptValue instead reads members of the JavaScript this object rather than the bindings map.
 */
package kd.sdk.kingscript.engine.bindings;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.util.Set;

import javax.script.ScriptContext;

import kd.sdk.kingscript.engine.KingScriptConst;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.kingscript.types.ScriptValueImpl;

import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * 脚本绑定环境, 暴露JavaScript对象给Java
 * 
 *
 */
public final class ScriptBindingsImpl implements ScriptBindings {

	private final ScriptBindingImpl hostThis;
	private final ScriptBindingImpl hostGlobal;
	private final Value jsThis;
	private ScriptValue export;

	public ScriptBindingsImpl(GraalJSScriptEngine scriptEngine) {
		this.hostThis = new ScriptBindingImpl(scriptEngine.getContext().getBindings(ScriptContext.ENGINE_SCOPE));
		this.hostGlobal = new ScriptBindingImpl(scriptEngine.getContext().getBindings(ScriptContext.GLOBAL_SCOPE));
		// Evaluates the literal source "this" once, as an internal source, so the handle is fixed
		// at construction.
		this.jsThis = scriptEngine.getPolyglotContext().eval(Source.newBuilder(KingScriptConst.javascript, "this", "internal-this.js").internal(true).buildLiteral());
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBindings#get(java.lang.String)
	 */
	@Override
	public <T> T get(String key) {
		return hostThis.get(key);
	}

	@Override
	public void put(String key, Object value) {
		this.checkKey(key);
		hostThis.put(key, value);
	}

	/**
	 * 将值定义为不可改变的值
	 * 
	 * @param key   脚本对象在绑定上下文中的Key
	 * @param value 放置在绑定上下文中的脚本对象
	 */
	@Override
	public void putConst(String key, Object value) {
		this.checkKey(key);
		hostThis.putConst(key, value);
	}

	/**
	 * 将值定义为全局值
	 * 
	 * @param key   脚本对象在绑定上下文中的Key
	 * @param value 放置在绑定上下文中的脚本对象
	 */
	@Override
	public void putGlobal(String key, Object value) {
		this.checkKey(key);
		hostThis.putGlobal(key, value);
	}

	/**
	 * Only the write methods check the prefix: get, has and remove accept any key, and a null key
	 * fails here with a NullPointerException.
	 */
	private void checkKey(String key) {
		if (key.startsWith("polyglot.js.")) {
			throw new ScriptException("key can not start with: polyglot.js.");
		}
	}

	@Override
	public void clear() {
		// Clears only the engine scope and the export; global-scope bindings are left as they are.
		this.hostThis.clear();
		this.export = null;
	}

	@Override
	public Set<String> keySet() {
		return hostThis.keySet();
	}

	@Override
	public Set<String> constKeySet() {
		return hostThis.constKeySet();
	}

	/**
	 * Unlike constKeySet, returns the mutable set itself, so edits change which keys are locked.
	 */
	public Set<String> constKeySet0() {
		return hostThis.constKeySet;
	}

	@Override
	public Set<String> globalKeySet() {
		return hostThis.globalKeySet();
	}

	public Set<String> globalKeySet0() {
		return hostThis.globalKeySet;
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBindings#size()
	 */
	@Override
	public int size() {
		return hostThis.size();
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBindings#has(java.lang.String)
	 */
	@Override
	public boolean has(String key) {
		return hostThis.has(key);
	}

	@Override
	public Object remove(String key) {
		return hostThis.remove(key);
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBindings#getExport()
	 */
	@Override
	public ScriptValue getExport() {
		return export;
	}

	public void setExport(ScriptValue export) {
		this.export = export;
	}

	@Override
	public ScriptBinding getGlobalBinding() {
		return this.hostGlobal;
	}

	/*
	 * @see
	 * kd.sdk.kingscript.engine.bindings.ScriptBindings#getScriptValue(java.lang.
	 * String)
	 */
	@Override
	public ScriptValue getScriptValue(String identifier) {
		// Wraps whatever the member lookup returns through ScriptValueImpl.create.
		return ScriptValueImpl.create(jsThis.getMember(identifier));
	}
}

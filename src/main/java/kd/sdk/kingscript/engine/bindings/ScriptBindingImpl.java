/*
 * Wraps a javax.script Bindings map and adds two write-once scopes: keys written through putConst
 * or putGlobal are recorded, and any later put of the same key, in any scope, throws a
 * ScriptException. Reads convert values with Types.js2java. The marks are dropped only by clear,
 * and only while a ClearConstContext is open on the calling thread.
 */
package kd.sdk.kingscript.engine.bindings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.script.Bindings;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.Types;

/**
 * 脚本绑定环境, 暴露JavaScript对象给Java
 */
public final class ScriptBindingImpl implements ScriptBinding {

	private static enum ScopeTypeEnum {
		NORMAL, CONST, GLOBAL
	}

	/**
	 * Package-visible so that ScriptBindingsImpl can hand out the live sets.
	 */
	final Set<String> constKeySet = new HashSet<>();
	final Set<String> globalKeySet = new HashSet<>();

	private final Bindings bindings;

	public ScriptBindingImpl(Bindings bindings) {
		this.bindings = bindings;
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBinding#get(java.lang.String)
	 */
	@Override
	public <T> T get(String key) {
		return Types.js2java(bindings.get(key));
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBinding#put(java.lang.String,
	 * java.lang.Object)
	 */
	@Override
	public void put(String key, Object value) {
		doPut(key, value, ScopeTypeEnum.NORMAL);
	}

	/*
	 * @see
	 * kd.sdk.kingscript.engine.bindings.ScriptBinding#putConst(java.lang.String,
	 * java.lang.Object)
	 */
	@Override
	public void putConst(String key, Object value) {
		doPut(key, value, ScopeTypeEnum.CONST);
	}

	/*
	 * @see
	 * kd.sdk.kingscript.engine.bindings.ScriptBinding#putGlobal(java.lang.String,
	 * java.lang.Object)
	 */
	@Override
	public void putGlobal(String key, Object value) {
		doPut(key, value, ScopeTypeEnum.GLOBAL);
	}

	/**
	 * Both checks run before the write, so a rejected key leaves the bindings unchanged; for
	 * example, after putConst("a", 1), calling put("a", 2) throws "const property cannot be
	 * reassigned: a".
	 */
	private void doPut(String key, Object value, ScopeTypeEnum type) {
		if (constKeySet.contains(key)) {
			throw new ScriptException("const property cannot be reassigned: " + key);
		}

		if (globalKeySet.contains(key)) {
			throw new ScriptException("global property cannot be reassigned: " + key);
		}

		switch (type) {
		case NORMAL:
			bindings.put(key, value);
			break;
		case CONST:
			bindings.put(key, value);
			constKeySet.add(key);
			break;
		case GLOBAL:
			bindings.put(key, value);
			globalKeySet.add(key);
			break;
		}
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBinding#remove(java.lang.String)
	 */
	@Override
	public Object remove(String key) {
		// Removes only the value; any const or global mark stays, so the key still cannot be put
		// again.
		return bindings.remove(key);
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBinding#clear()
	 */
	@Override
	public void clear() {
		// Values are always cleared, but without an open context the marks survive, so keys that
		// were const or global stay locked.
		bindings.clear();
		// 引擎池归还引擎时同时清除const/global标记
		if (ClearConstContext.canClear()) {
			constKeySet.clear();
			globalKeySet.clear();
		}
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBinding#has(java.lang.String)
	 */
	@Override
	public boolean has(String key) {
		return bindings.containsKey(key);
	}

	@Override
	public Set<String> keySet() {
		return bindings.keySet();
	}

	@Override
	public Set<String> constKeySet() {
		// Read-only view that still reflects keys added later.
		return Collections.unmodifiableSet(constKeySet);
	}

	@Override
	public Set<String> globalKeySet() {
		return Collections.unmodifiableSet(globalKeySet);
	}

	/*
	 * @see kd.sdk.kingscript.engine.bindings.ScriptBinding#size()
	 */
	@Override
	public int size() {
		return bindings.size();
	}
}

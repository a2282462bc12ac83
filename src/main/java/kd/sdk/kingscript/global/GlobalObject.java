/*
 * Prepares the global scope of a JS realm for scripts and offers helpers that define data
 * properties with fixed attribute sets. setupInterop binds a constant name to undefined and
 * exposes the realm's Java object under another constant name, with a packages property. It then
 * removes each string-keyed global that GlobalNamesConf does not allow. The put helpers all go
 * through JSObjectUtil.putDataProperty and differ only in target and attributes: plain variants
 * are not enumerable, const variants are also not writable or configurable, and the enumerable
 * variant targets the current realm's global.
 */
package kd.sdk.kingscript.global;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Property;
import com.oracle.truffle.js.lang.JavaScriptLanguage;
import com.oracle.truffle.js.runtime.JSRealm;
import com.oracle.truffle.js.runtime.JSRuntime;
import com.oracle.truffle.js.runtime.Symbol;
import com.oracle.truffle.js.runtime.objects.JSAttributes;
import com.oracle.truffle.js.runtime.objects.JSObject;
import com.oracle.truffle.js.runtime.objects.JSObjectUtil;
import com.oracle.truffle.js.runtime.objects.Undefined;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.sdk.kingscript.engine.KingScriptConst;
import kd.sdk.kingscript.engine.ScriptOptions;

/**
 * 全局静态变量
 */
public class GlobalObject {

	/**
	 * 全局对象变量清单
	 */
	private static final Set<String> globalMembers;

	static {
		Set<String> set = new HashSet<>();

		set.add("Long");
		set.add("Date");

		set.add("BigDecimal");

		set.add("Super");

		// Wrapped so callers of getGlobalMembers cannot change the shared set of four names.
		globalMembers = Collections.unmodifiableSet(set);
	}

	public static Set<String> getGlobalMembers() {
		return globalMembers;
	}

	/**
	 * 设置java interoperability.
	 */
	public static void setupInterop(JSRealm realm, ScriptOptions options) {
		DynamicObject globalObject = realm.getGlobalObject();
		// global
		putGlobalConstProperty(KingScriptConst.JS_NAME_NULL, Undefined.instance, realm);

		// Read before the filtering loop below, which deletes the Java global too unless the names
		// resource lists it.
		DynamicObject kingscriptObject = (DynamicObject) globalObject.get("Java");
		// kingscript
		putGlobalConstProperty(KingScriptConst.JS_NAME_KINGSCRIPT, kingscriptObject, realm);
		// kingscript.packages
		putConstProperty(kingscriptObject, KingScriptConst.KINGSCRIPT_PROPERTY_PACKAGES, JSObject.get(globalObject, "Packages"), realm);

		// 删除未在global_names.conf中声明的全局属性（Symbol键保留）
		for (Property property : globalObject.getShape().getPropertyList()) {
			Object key = property.getKey();
			// Symbol keys cannot match the plain string names of the resource, so they are never
			// deleted.
			if(key instanceof Symbol){
				continue;
			}
			// The filter runs last, so it also applies to the two constants added above.
			if (!GlobalNamesConf.allow(String.valueOf(key))) {
				JSObject.delete(globalObject, key);
			}
		}
	}

	public static void putGlobalProperty(Object key, Object value, JSRealm realm) {
		putProperty(realm.getGlobalObject(), key, value, realm);
	}

	public static void putGlobalConstProperty(Object key, Object value, JSRealm realm) {
		putConstProperty(realm.getGlobalObject(), key, value, realm);
	}

	public static void putProperty(DynamicObject jsObject, Object key, Object value, JSRealm realm) {
		JSObjectUtil.putDataProperty(realm.getContext(), jsObject, key, value, JSAttributes.getDefaultNotEnumerable());
	}

	public static void putConstProperty(DynamicObject jsObject, Object key, Object value, JSRealm realm) {
		JSObjectUtil.putDataProperty(realm.getContext(), jsObject, key, value,
				JSAttributes.notConfigurableNotEnumerableNotWritable());
	}

	public static void setSealed(DynamicObject jsObject, boolean sealed) {
		// Only checked when Java assertions are enabled; otherwise a non-object reaches
		// setIntegrityLevel unchecked.
		assert JSRuntime.isObject(jsObject);
		JSObject.setIntegrityLevel(jsObject, sealed);
	}

	public static void putConstPropertyEnumerable(Object key, Object value) {
		// Takes the realm bound to the current thread instead of a parameter, so it only works
		// where a JS realm is current.
		JSRealm realm = JavaScriptLanguage.getCurrentJSRealm();
		JSObjectUtil.putDataProperty(realm.getContext(), realm.getGlobalObject(), key, value,
				JSAttributes.notConfigurableEnumerableNotWritable());
	}
}

/*
 * Supplies helpers to Babel plugins: it collects import specifiers while a script is processed and
 * answers whether a local name denotes a Java type. On the first isJavaType call with collected
 * specifiers, it builds a module of the imports plus one export per local name, evaluates it in
 * the engine, and caches names whose values are neither the dummy interface nor a polyglot
 * map-and-function. Namespace imports contribute qualified member names. All specifiers must be
 * added before that first call, since resolution runs only once.
 */
package kd.sdk.kingscript.transpiler.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.inherit.DummyInterface;
import kd.sdk.kingscript.transpiler.ScriptFeature;

public final class BabelPluginContext {
    public static final String CONTEXT = "Context";

    private static class ImportSpecifier {
		String localName;
		boolean isNamespace;
	}

	/**
	 * Prefix on generated export names, stripped again to recover the local name.
	 */
	private static final String namePrefix = "__";

    private final KingScriptEngine engine;
	private final Map<String, List<ImportSpecifier>> importSpecifierMap = new HashMap<>();
	private final Set<String> specifierLocalNameSet = new HashSet<>();

	private boolean importResolved;

	public BabelPluginContext(KingScriptEngine engine) {
		this.engine = engine;
	}

	public void watch(Object... args) {
        System.out.println("[WATCH] " + Arrays.toString(args));
    }

    public void addImportSpecifier(String importStatement, String importedName,
			String localName) {
		ImportSpecifier specifier = new ImportSpecifier();
		// A null imported name marks a namespace import such as import * as ns.
		specifier.isNamespace = importedName == null;
		specifier.localName = localName;
		importSpecifierMap.computeIfAbsent(importStatement, k -> new ArrayList<>()).add(specifier);
	}

	@SuppressWarnings("unchecked")
	public boolean isJavaType(String typeName) {
		if (!importResolved && !importSpecifierMap.isEmpty()) {
			// The generated module starts with the skip-transformation marker, then repeats every
			// collected import statement.
			StringBuilder ts = new StringBuilder(256).append(ScriptFeature.SKIP_TRANS).append('\n');
			for (String importStatement : importSpecifierMap.keySet()) {
				ts.append(importStatement).append('\n');
			}
			Set<String> namespaceSet = new HashSet<>();
			for (List<ImportSpecifier> specifierList : importSpecifierMap.values()) {
				for (ImportSpecifier specifier : specifierList) {
					// For local name Foo this emits export const __Foo=(typeof
					// Foo!='undefined')?Foo:{}, so an unbound name yields an empty object instead
					// of a reference error.
					ts.append("export const ").append(namePrefix).append(specifier.localName)
							.append("=(typeof ").append(specifier.localName).append("!='undefined')?")
							.append(specifier.localName).append(":{}").append('\n');
					if (specifier.isNamespace) {
						namespaceSet.add(specifier.localName);
					}
				}
			}

			Map<String, Object> ret;
			try {
				ret = (Map<String, Object>) engine.eval(ts.toString());
			} catch (RuntimeException e) {
				// 导入无法求值(如模块不存在)：不作为Java类型，脚本本身执行时再报告
				ret = Collections.emptyMap();
			}
			for (Map.Entry<String, Object> entry : ret.entrySet()) {
				Object value = entry.getValue();
				if (value == DummyInterface.class ||
						value.getClass().getName().equals(
								"com.oracle.truffle.polyglot.PolyglotMapAndFunction")) {
					continue;
				}
				final String name = entry.getKey();
				// Strips the two-character prefix, so __Foo gives back Foo.
				String localName = name.substring(namePrefix.length());
				if (namespaceSet.contains(localName)) {
					Map<String, Object> nsMap = (Map<String, Object>) value;
					for (Map.Entry<String, Object> nsEntry : nsMap.entrySet()) {
						Object obj = nsEntry.getValue();
						if (obj == DummyInterface.class ||
								obj.getClass().getName().equals(
										"com.oracle.truffle.polyglot.PolyglotMapAndFunction")) {
							continue;
						}
						String objName = nsEntry.getKey();
						// A member Bar of namespace ns is stored as ns.Bar, matching dotted type
						// references.
						specifierLocalNameSet.add(localName + '.' + objName);
					}
				} else {
					specifierLocalNameSet.add(localName);
				}
			}
			// Set even when evaluation failed, so a failing import set is not evaluated again.
			importResolved = true;
		}
		return specifierLocalNameSet.contains(typeName);
	}

}

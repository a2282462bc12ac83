/*
 * Rewrites an import segment whose source path names a Java package into constant declarations
 * that read types from the script runtime object, and leaves other imports untouched. The source
 * path is first mapped to a dotted package name, and if that mapping changes nothing the original
 * segment is returned. A namespace import becomes one constant bound to the whole package, while
 * named imports each become one constant bound to a single type. Internal dependency paths are
 * also recorded in the script feature with their line number.
 */
package kd.sdk.kingscript.transpiler.model.translator;

import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptConst;
import kd.sdk.kingscript.transpiler.ScriptFeature;
import kd.sdk.kingscript.transpiler.model.ScriptImportSegment;
import kd.sdk.kingscript.transpiler.model.ScriptSegment;

@Deprecated
public class ImportSegmentTranslator implements SegmentTranslator<ScriptImportSegment> {

	@Override
	public boolean accept(ScriptSegment seg) {
		return seg instanceof ScriptImportSegment;
	}

	@Override
	public ScriptSegment trans(ScriptImportSegment seg, ScriptFeature scriptFeature) {
		String from = seg.getFrom();
		String packageName = fromAsJavaPackageName(from, scriptFeature, seg);
		if (from.equals(packageName)) {
			// 包名未转换，保持原导入语句
			return seg;
		}

		Map<String, String> importItemMap = seg.getImportItemMap();
		ScriptSegment toSeg = new ScriptSegment();
		// A star key marks a namespace import, so only its alias is emitted and any named entries
		// beside it are ignored.
		if (importItemMap.containsKey("*")) {
			toSeg.append("const ")
				.append(importItemMap.get("*"))
				.append(" = ")
				.append(KingScriptConst.JS_NAME_KINGSCRIPT).append(".packages.").append(packageName)
				.append(";\n");
		} else {
			for (Map.Entry<String, String> item : importItemMap.entrySet()) {
				String name = item.getKey();
				if (name.length() == 0) {
					continue;
				}
				String alias = item.getValue();
				toSeg.append("const ").append(alias).append(" = ").append(KingScriptConst.JS_NAME_KINGSCRIPT).append(".type('")
					.append(packageName).append('.').append(name).append("');\n");
			}
		}

		return toSeg;
	}

	private String fromAsJavaPackageName(final String from, ScriptFeature scriptFeature, ScriptImportSegment seg) {
		String javaPackageName;
		if (from.startsWith(KingScriptConst.IMPORT_JAVA_MODULE_PREFIX)) {
			javaPackageName = from.substring(KingScriptConst.IMPORT_JAVA_MODULE_PREFIX.length()).replace('/', '.');
		} else if (from.startsWith(KingScriptConst.IMPORT_KINGSCRIPT_MODULE_SHORTNAME_PREFIX) && from.contains(KingScriptConst.IMPORT_JAVA_MODULE_INTERNAL_PART)) {
			// 依赖包内部文件路径
			// 如 "@myacc/myproj/merge/script_trans-internal-2069839472/kd/bos/plugin/file/AuditResultLink"
			String tmp = from.substring(from.indexOf(KingScriptConst.IMPORT_JAVA_MODULE_INTERNAL_PART));
			// Keeps what follows the first slash after the internal marker and turns slashes into
			// dots, so a tail ending in kd/bos/plugin/file/AuditResultLink yields
			// kd.bos.plugin.file.AuditResultLink.
			javaPackageName = tmp.substring(tmp.indexOf('/') + 1).replace('/', '.');
			scriptFeature.getImportInternalPath().put(javaPackageName, seg.getLineNo());
		} else {
			javaPackageName = from;
		}
		return javaPackageName;
	}

}

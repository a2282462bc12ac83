/*
 * Collects TypeScript declaration text from several packages into one global declaration file,
 * keyed by namespace and class. Each package goes through mergerClass, which decides per class
 * whether to keep the text already held or replace it. A class found in the caller's module class
 * set wins and is locked with a build time of -1; otherwise the package with the later build time
 * wins. The public maps are the state shared between mergerClass and write. write emits reference
 * lines for the dependency list, then one namespace block per stored namespace holding each kept
 * declaration.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MergerBuilder
{
	/**
	 * Together with parentModuleName, names the module being built, so write can leave out a
	 * reference line that points back to that module.
	 */
	private String parentModuleMark;

	private String parentModuleName;

	/**
	 * Entries are expected as "mark/name"; each one becomes a reference line in write. The setter
	 * stores the given list itself, and write tolerates null.
	 */
	private List<String> tsDepenList = new ArrayList<>();

	/**
	 * Namespace path to class paths in first-seen order; being a TreeMap, write emits namespaces
	 * in sorted key order.
	 */
	public Map<String, List<String>> mergerNameSpaceClassMap = new TreeMap<>();

	/**
	 * Class path to the build time of the kept version; -1 marks a class taken from the module
	 * class set, which later calls leave alone.
	 */
	public Map<String, Long> mergerClassBuildTimeMap = new HashMap<>();

	/**
	 * Class path to the declaration pieces written for it: any suffixed companion entries first,
	 * then the class's own entry.
	 */
	public Map<String, List<String>> mergerClassDataMap = new TreeMap<>();

	public Map<String, String> mergerReferenceDataMap = new TreeMap<>();

	/**
	 * Static, so the suffix list filled in the static block below is shared by every instance.
	 */
	private static List<String> interfaceSuffixNameList = new ArrayList<>();

	public void setParentModuleMark(String parentModuleMark)
	{
		this.parentModuleMark = parentModuleMark;
	}

	public void setParentModuleName(String parentModuleName)
	{
		this.parentModuleName = parentModuleName;
	}

	public void setTsDepenList(List<String> tsDepenList)
	{
		this.tsDepenList = tsDepenList;
	}

	//namespacePath= $::kd::bos 开头
	public void mergerClass(String namespacePath, Set<String> namespaceClassSet,
			Map<String, String> namespaceClassDataMap, Set<String> moduleClassSet, Long buildTime)
	{
		// A null or empty set adds nothing and leaves all maps untouched.
		if (null == namespaceClassSet || namespaceClassSet.size() <= 0)
		{
			return;
		}
		namespaceClassSet.forEach(data -> {

			// Example: namespacePath "$::kd::bos" and class "aa" give clazzPath "$::kd::bos##aa"
			// and clazzUrl "kd::bos.aa", which is matched against moduleClassSet.
			String clazzPath = namespacePath + "##" + data;
			//$::kd::bos + aa --> kd::bos.aa
			String clazzUrl = namespacePath.replace("$::", "") + "." + data;

			Long mergerBuildTime = mergerClassBuildTimeMap.get(clazzPath);
			// First sighting of this class: both branches store the text, and they differ only in
			// whether the time is locked to -1.
			if (null == mergerBuildTime)
			{//不存在
				if (moduleClassSet.contains(clazzUrl))
				{//合并后的文件存在单sdk的java sdk.  以Java sdk为准，不替换了
					mergerAddClass(clazzPath, data, namespaceClassDataMap);
					mergerClassBuildTimeMap.put(clazzPath, -1L);
				}
				else
				{
					mergerAddClass(clazzPath, data, namespaceClassDataMap);
					mergerClassBuildTimeMap.put(clazzPath, buildTime);
				}
				// Only a first sighting appends to the namespace list, so a later replacement
				// keeps the class in its original position.
				List<String> clazzPathList = mergerNameSpaceClassMap.computeIfAbsent(namespacePath,
						(k) -> new ArrayList<>());
				clazzPathList.add(clazzPath);
			}
			else
			{
				// A locked class is kept even if this call also lists it in moduleClassSet, so the
				// first locked version stays.
				if (mergerBuildTime.equals(-1L))
				{
					return;//跳过单清单依赖的java sdk
				}
				else
				{//非java sdk
					if (moduleClassSet.contains(clazzUrl))
					{//java替换java sdk
						// Deleting first matters because mergerAddClass appends to any existing
						// list, which would otherwise hold both versions.
						mergerDeleteClass(clazzPath);
						mergerAddClass(clazzPath, data, namespaceClassDataMap);
						mergerClassBuildTimeMap.put(clazzPath, -1L);
					}
					else
					{//非java sdk替换非java sdk
						// Strictly greater: with equal build times the version stored first is
						// kept.
						if (buildTime > mergerBuildTime)
						{
							mergerDeleteClass(clazzPath);
							mergerAddClass(clazzPath, data, namespaceClassDataMap);
							mergerClassBuildTimeMap.put(clazzPath, buildTime);
						}
					}
				}
			}
		});
	}

	/**
	 * Looks up the class name with each suffix appended, e.g. "aa_S" and "aa_T", adding whichever
	 * exist, then appends the value under the bare name.
	 */
	private void mergerAddClass(String clazzPath, String clazzName, Map<String, String> namespaceClassDataMap)
	{
		if (null != interfaceSuffixNameList && interfaceSuffixNameList.size() > 0)
		{
			interfaceSuffixNameList.forEach(data -> {
				String key = clazzName + data;
				String extraMember = namespaceClassDataMap.get(key);
				if (null == extraMember)
				{
					return;
				}
				List<String> extraDataList = mergerClassDataMap.computeIfAbsent(clazzPath, (k) -> new ArrayList<>());
				extraDataList.add(extraMember);
			});
		}
		String member = namespaceClassDataMap.get(clazzName);
		List<String> dataList = mergerClassDataMap.computeIfAbsent(clazzPath, (k) -> new ArrayList<>());
		dataList.add(member);
	}

	private void mergerDeleteClass(String clazzPath)
	{
		mergerClassDataMap.remove(clazzPath);
	}

	/**
	 * Indentation placed before each nested namespace line and its closing brace.
	 */
	private String namespaceSpaces = "        ";

	static
	{
		interfaceSuffixNameList.add("_S");
		interfaceSuffixNameList.add("_ST");
		interfaceSuffixNameList.add("_C");
		interfaceSuffixNameList.add("$");
		interfaceSuffixNameList.add("_T");
	}

	/**
	 * With no namespaces or no class data, this returns before opening the file, so an existing
	 * file at filePath is not created or overwritten.
	 */
	public void write(String filePath)
	{
		if (null == mergerNameSpaceClassMap || mergerNameSpaceClassMap.size() <= 0)
		{
			return;
		}
		if (null == mergerClassDataMap || mergerClassDataMap.size() <= 0)
		{
			return;
		}
		try (FileWriter writer = new FileWriter(filePath);)
		{
			if (tsDepenList != null && tsDepenList.size() >= 1)
			{
				tsDepenList.forEach(data -> {
					try
					{//过滤当前模块的数据（例如当前开发的包名又是<provider特殊书写模式>bos-extapp/bos-extapp ）
						// Only entries that split into exactly two parts are written, e.g. "@a/b";
						// anything else is dropped silently.
						String[] strArr = data.split("/");
						if (strArr.length != 2)
						{
							return;
						}
						if (strArr[0].equals(parentModuleMark) && strArr[1].equals(parentModuleName))
						{
							return;
						}
						// For "@a/b" this writes: /// <reference types="../../@a/b" />
						writer.write("/// <reference types=\"../../");
						writer.write(data);
						writer.write("\" />");
						writer.write(System.lineSeparator());
					}
					catch (IOException e)
					{
						// forEach lambdas cannot throw checked exceptions, so IO failures are
						// rethrown unchecked and reach the outer catch.
						throw new RuntimeException(e);
					}
				});
			}

			writer.write("declare global {");
			writer.write(System.lineSeparator());

			// Two SPACES units indent the "namespace $ {" line that follows.
			writer.write(KingScriptListrenerImpl.SPACES);

			writer.write(KingScriptListrenerImpl.SPACES);
			writer.write("namespace $ {");
			writer.write(System.lineSeparator());

			mergerNameSpaceClassMap.entrySet().forEach(data -> {
				String key = data.getKey();
				List<String> clazzPathList = data.getValue();
				if (null == clazzPathList || clazzPathList.size() == 0)
				{
					return;
				}
				// "$::kd::bos" splits into "$", "kd", "bos"; only npArr[1] ("kd") names the block,
				// so namespaces sharing that segment each open their own block of the same name.
				String[] npArr = key.split("::");

				try
				{
					writer.write(namespaceSpaces);
					writer.write("namespace ");
					writer.write(npArr[1]);
					writer.write("{");
					writer.write(System.lineSeparator());
					writer.flush();
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}

				// Classes are written in first-seen order, and each class's pieces in the order
				// mergerAddClass stored them.
				clazzPathList.forEach(clazzPath -> {
					List<String> clazzDataList = mergerClassDataMap.get(clazzPath);
					clazzDataList.forEach(clazzData -> {
						try
						{
							writer.write(clazzData);
							writer.write(System.lineSeparator());
							writer.flush();
						}
						catch (IOException e)
						{
							throw new RuntimeException(e);
						}
					});
				});
				try
				{
					writer.write(namespaceSpaces);
					writer.write("}");
					writer.write(System.lineSeparator());
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			});

			writer.write(KingScriptListrenerImpl.SPACES);
			writer.write(KingScriptListrenerImpl.SPACES);
			writer.write("}");
			writer.write(System.lineSeparator());
			writer.write("}");
			writer.write(System.lineSeparator());
			// In TypeScript, an empty export makes the file a module, which a "declare global"
			// block requires.
			writer.write("export {};");
			writer.flush();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * A later call with the same typeName replaces the stored data.
	 */
	public void mergerReference(String typeName, String data)
	{
		mergerReferenceDataMap.put(typeName, data);
	}
}

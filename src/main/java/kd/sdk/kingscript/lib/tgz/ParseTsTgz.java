/*
 * Unpacks a dependency's .tgz archive into a library folder and merges its declarations into data
 * shared across dependencies. extractTgzFile derives the target module folder from the archive
 * name, extracts, then deletes the archive. Archives with no parent module name, and four fixed
 * platform packages, are copied through unchanged with package.json pretty-printed. Every other
 * archive is read twice by TgzUtil with different TgzVisit callbacks: first for package.json and
 * the all-class list, then for declarations, scripts and type configs. package.json and index.d.ts
 * contents are passed to TSMerger.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.lang3.StringUtils;

public class ParseTsTgz
{
	/**
	 * The archive file name must contain '-': everything before the last '-' becomes the module
	 * folder.
	 */
	public static void extractTgzFile(String libPathLeaf, String tgzFilePath, DependenciesTSEntity depenTSEntity)
	{// 6.1.1.5+bc.mdf.kclient-bos+0.1.1-SNAPSHOT@cosmic+bos-mfc

		String entryName = new File(tgzFilePath).getName();
		String moduleName = null;
		if (StringUtils.isEmpty(depenTSEntity.getParentModuleName()))
		{
			// With no parent name, "@a+b-1.0.tgz" gives "@a+b", then "@a/b" where the separator is
			// '/'.
			moduleName = entryName.substring(0, entryName.lastIndexOf('-')).replace("+", File.separator);
		}
		else
		{
			String moduleNameSub = entryName.substring(0, entryName.lastIndexOf('-'));
			String[] strArr = moduleNameSub.split("\\+");
			// With parent name "p", "@a+b-1.0.tgz" splits "@a+b" on '+' and gives "@a/p", so the
			// part after the first '+' is replaced.
			moduleName = strArr[0] + File.separator + depenTSEntity.getParentModuleName();
		}
		extractTgz(tgzFilePath, libPathLeaf, moduleName, depenTSEntity);
		// The delete result is not checked, so a file that cannot be removed stays without error.
		new File(tgzFilePath).delete();
	}

	/**
	 * Returns the non-blank lines that do not start with '#', kept untrimmed, in file order; a
	 * read failure is wrapped in a RuntimeException.
	 */
	public static List<String> loadConfigByPath(String configPath)
	{
		List<String> dataList = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(configPath));)
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().equals("") || line.trim().startsWith("#"))
				{
					continue;
				}
				dataList.add(line);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return dataList;
	}

	private static void extractTgz(String tgzFilePath, String destDirPath, String moduleName,
			DependenciesTSEntity depenTSEntity)
	{
		try
		{
			Files.createDirectories(Paths.get(destDirPath));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		// Identifies the package as mark::name::sub for the platform package test below.
		String key = depenTSEntity.getParentModuleMark() + "::" + depenTSEntity.getParentModuleName() + "::"
				+ depenTSEntity.getSubModuleName();

		/**
		 * 平台包单独处理，完全复制出来
		 */
		if (StringUtils.isEmpty(depenTSEntity.getParentModuleName())
				|| key.equals("@cosmic::bos-script::sdk-bos-kingscript") || key
				.equals("@cosmic::bos-util::sdk-bos-util") || key
				.equals("@cosmic::bos-framework::sdk-bos-framework") || key
				.equals("@cosmic::bos-test::sdk-bos-test"))
		{
			// A missing parent module name also takes this copy-through path, whatever the key.
			extractTgzOnlyCopy(tgzFilePath, destDirPath, moduleName);
			return;
		}
		/**
		 * 非规范化的sdk 解压处理
		 */
		extractTgzBefore(tgzFilePath, destDirPath, moduleName, depenTSEntity);
		// Runs only after the first pass has fully read the archive, so the class list is already
		// set on depenTSEntity when the second pass starts.
		extractTgzAfter(tgzFilePath, destDirPath, moduleName, depenTSEntity);
	}

	private static void extractTgzBefore(String tgzFilePath, String destDirPath, String moduleName,
			DependenciesTSEntity depenTSEntity)
	{
		TgzVisit tgzVisit = new TgzVisit()
		{
			@Override
			public boolean visitSkip(File file, TarArchiveInputStream tarIn)
			{//仅提取package.json和类清单配置
				// Returns true for every entry except package.json and the all-class config; the
				// second pass uses the exact complement.
				return !file.getName().equals(PackageConfig.PACKAGE_CONFIG) && !file.getName()
						.equals(SDKOutConfigEnum.ALL_JAVA_CLASS_CONFIG.configName);
			}

			@Override
			public boolean visitPackage(File file, TarArchiveInputStream tarIn)
			{
				try
				{
					// The tar stream is positioned at this entry, so TSMerger reads package.json
					// straight from the archive and no file is written here.
					TSMerger.mergerPackageConfig(depenTSEntity, tarIn, file);
					return true;
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}

			@Override
			public boolean visitAllClassConfig(File file, TarArchiveInputStream tarIn)
			{
				try
				{
					// The list is written to disk so loadConfigByPath can read it, then deleted
					// once its lines are stored on depenTSEntity.
					copyFile(file, tarIn);
					List<String> allClassList = ParseTsTgz.loadConfigByPath(file.getAbsolutePath());
					depenTSEntity.setAllClassList(allClassList);
					Files.delete(Paths.get(file.getAbsolutePath()));
					return true;
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}
		};

		TgzUtil.build(tgzFilePath, destDirPath, moduleName).iterator(tgzVisit);
	}

	private static void extractTgzAfter(String tgzFilePath, String destDirPath, String moduleName,
			DependenciesTSEntity depenTSEntity)
	{
		TgzVisit tgzVisit = new TgzVisit()
		{
			@Override
			public boolean visitSkip(File file, TarArchiveInputStream tarIn)
			{//仅提取js+dts+分类配置（以下可忽略）
				// Returns true only for the two names the first pass already handled.
				return file.getName().equals(PackageConfig.PACKAGE_CONFIG) || file.getName()
						.equals(SDKOutConfigEnum.ALL_JAVA_CLASS_CONFIG.configName);
			}

			//自定义合并index.d.ts 文件
			@Override
			public boolean visitIndexDTS(File file, TarArchiveInputStream tarIn)
			{
				// index.d.ts is handed to TSMerger instead of the default handling.
				TSMerger.mergerIndexDTs(depenTSEntity, tarIn, file);
				return true;
			}

			@Override
			public boolean visitFileToLocalAppendConditional(File file)
			{
				// True for .js and .d.ts files and for the four named type configs.
				return file.getName().endsWith(".js") || file.getName().endsWith(".d.ts") || file.getName()
						.equals(SDKOutConfigEnum.DECLARE_TS_TYPE_CONFIG.configName) || file.getName()
						.equals(SDKOutConfigEnum.EXPORT_TS_TYPE_CONFIG.configName) || file.getName()
						.equals(SDKOutConfigEnum.AUTO_REPLACE_ANY_CONFIG.configName) || file.getName()
						.equals(SDKOutConfigEnum.AUTO_REPLACE_ANY_JDK_CONFIG.configName);
			}
		};

		TgzUtil.build(tgzFilePath, destDirPath, moduleName).iterator(tgzVisit);
	}

	private static void extractTgzOnlyCopy(String tgzFilePath, String destDirPath, String moduleName)
	{
		TgzVisit tgzVisit = new TgzVisit()
		{
			@Override
			public boolean visitPackage(File file, TarArchiveInputStream tarIn)
			{
				// The file is copied out first, then read back, parsed and rewritten in place as
				// pretty-printed JSON.
				copyFile(file, tarIn);
				String packageStr = null;
				JSONObject packageJson = null;
				try
				{
					packageStr = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())));
					packageJson = JSONObject.parseObject(packageStr);
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
				try (FileWriter packAgeConfigWriter = new FileWriter(file.getAbsolutePath());)
				{
					String formatJson = JSON.toJSONString(packageJson, SerializerFeature.PrettyFormat);
					packAgeConfigWriter.write(formatJson);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				return true;
			}
		};

		TgzUtil.build(tgzFilePath, destDirPath, moduleName).iterator(tgzVisit);
	}

}

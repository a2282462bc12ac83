/*
 * Reads a Java jar and pulls out the script material under its "script/" directory. Each entry
 * under "script/@" ending in ".tgz" is copied into the target directory, and each
 * "sdk_module_config" file is parsed as key=value lines. The returned entity collects the copied
 * archive paths and the module mark, name and sub-module read from the config. IO failures surface
 * as RuntimeException.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;

public class ParseJavaJar
{

	public final static String SDK_USE_CONFIG_PARENT_MODULE_NAME = "parent_module_name";

	public final static String SDK_USE_CONFIG_SUB_MODULE_NAME = "sub_module_name";

	public final static String SDK_USE_CONFIG_PARENT_MODULE_MARK = "parent_module_mark";

	public final static String SDK_MODULE_CONFIG = "sdk_module_config";

	/**
	 * Scans every entry once in jar order; the path list is attached to the result before the loop
	 * and filled in place as archives are copied.
	 */
	public static DependenciesTSEntity getTgzForJar(String sourceFileJar, String targetOut)
	{
		DependenciesTSEntity sdkDataWithJavaJarDto = new DependenciesTSEntity();
		List<String> sdkOutPathList = new ArrayList<>();
		sdkDataWithJavaJarDto.setSdkOutPathList(sdkOutPathList);

		try (JarFile jarFile = new JarFile(sourceFileJar))
		{
			Enumeration<JarEntry> entries = jarFile.entries(); // gets enumeration of Jar file elements

			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				if (!entry.getName().startsWith("script/"))
				{
					continue;// 非脚本目录不关注
				}
				// A matching archive is still checked against the config name below, but both
				// tests can never hold for one name.
				if (entry.getName().startsWith("script/@") && entry.getName().endsWith(".tgz"))
				{//提取到目录
					extractSDKWithJavaLib(jarFile, entry, targetOut, sdkOutPathList);
				}

				//解析 sdk_module_config
				if (entry.getName().endsWith(SDK_MODULE_CONFIG))
				{
					// Any entry under "script/" whose name ends with the config name is parsed; if
					// several exist, later ones overwrite earlier values.
					try (BufferedReader reader = new BufferedReader(
							new InputStreamReader(jarFile.getInputStream(entry))))
					{
						extractConfigWithJavaLib(reader, sdkDataWithJavaJarDto);
					}
					catch (Exception e)
					{
						throw new RuntimeException(e);
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return sdkDataWithJavaJarDto;
	}

	private static void extractSDKWithJavaLib(JarFile jarFile, JarEntry entry, String targetOut,
			List<String> sdkOutPathList)
	{
		// Only the archive's own file name is kept, so jar subfolders are flattened and equal
		// names overwrite each other in targetOut.
		String tgzFileName = new File(entry.getName()).getName();
		String outTgz = targetOut + File.separator + tgzFileName;
		try (InputStream inputStream = jarFile.getInputStream(entry);
				FileOutputStream outputStream = new FileOutputStream(new File(outTgz));)
		{
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1 KB chunks until read reports end of stream.
			while ((length = inputStream.read(buffer)) > 0)
			{
				outputStream.write(buffer, 0, length);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		// The path is recorded only after the copy completes without an exception.
		sdkOutPathList.add(outTgz);
	}

	/**
	 * Blank lines and unknown keys are ignored; each known key sets one field, so a repeated key
	 * keeps its last value.
	 */
	public static void extractConfigWithJavaLib(BufferedReader reader, DependenciesTSEntity sdkDataWithJavaJarDto)
	{
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (StringUtils.isEmpty(line))
				{
					continue;
				}
				// "parent_module_name=bos-x" yields key "parent_module_name" and value "bos-x";
				// "parent_module_name=" splits to one element and is rejected below.
				String[] valueArr = line.split("=");
				String paramKey = valueArr[0];
				if (SDK_USE_CONFIG_PARENT_MODULE_NAME.equals(paramKey))
				{
					if (valueArr.length < 2)
					{
						// Thrown inside the try, so the catch below wraps it again in a further
						// RuntimeException.
						throw new RuntimeException("sdk_module_config:parent_module_name : null");
					}
					sdkDataWithJavaJarDto.setParentModuleName(valueArr[1]);
				}
				else if (SDK_USE_CONFIG_SUB_MODULE_NAME.equals(paramKey))
				{
					if (valueArr.length < 2)
					{
						throw new RuntimeException("sdk_module_config:sub_module_name : null");
					}
					sdkDataWithJavaJarDto.setSubModuleName(valueArr[1]);
				}
				else if (SDK_USE_CONFIG_PARENT_MODULE_MARK.equals(paramKey))
				{
					if (valueArr.length < 2)
					{
						throw new RuntimeException("sdk_module_config:parent_module_mark : null");
					}
					sdkDataWithJavaJarDto.setParentModuleMark(valueArr[1]);
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}

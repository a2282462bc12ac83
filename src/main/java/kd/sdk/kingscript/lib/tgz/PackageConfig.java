/*
 * Builds a package.json description for a generated declaration package and writes it to disk. The
 * constructor fixes the scope mark, sub-module and build time. buildConfig turns these into a JSON
 * object that declares index.d.ts as types and export. write serializes any such object to a file.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSONObject;

import java.io.FileWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PackageConfig
{
	public final static String PACKAGE_CONFIG = "package.json";

	private String subModule;

	private String userName;

	private String parentModuleMark;

	private LocalDateTime buildTime;

	/**
	 * Shared pattern for the buildTime field, e.g. year-month-day then 24-hour time to the second.
	 */
	public final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	//打包到 lib/node_modules/@default/xxx   ->@default
	private String defaultParentModuleMark = "@default";

	/**
	 * Leaves the mark, sub-module and build time unset; only the author is filled in.
	 */
	public PackageConfig()
	{
		userName = System.getProperty("user.name");
	}

	public PackageConfig(String parentModuleMark, String subModule, LocalDateTime buildTime)
	{
		this.subModule = subModule;
		userName = System.getProperty("user.name");
		this.buildTime = buildTime;
		// A null, empty or whitespace-only mark falls back to "@default".
		this.parentModuleMark = StringUtils.isBlank(parentModuleMark) ? defaultParentModuleMark : parentModuleMark;
	}

	public JSONObject buildConfig()
	{
		JSONObject config = new JSONObject();
		// Mark "@default" with a blank sub-module gives "@default/default"; with sub-module "x" it
		// gives "@default/x".
		config.put("name", StringUtils.isBlank(subModule) ? parentModuleMark + "/default"
				: parentModuleMark + "/" + subModule);
		config.put("version", "1.0.0");
		config.put("description", "");
		config.put("main", "index.js");
		config.put("types", "index.d.ts");
		List<String> filesList = new ArrayList<>();
		filesList.add("**/*");
		config.put("files", filesList);
		JSONObject exportsJson = new JSONObject();
		exportsJson.put(".", "index.d.ts");
		config.put("exports", exportsJson);
		JSONObject scriptsJson = new JSONObject();
		config.put("scripts", scriptsJson);
		List<String> keywordsList = new ArrayList<>();
		keywordsList.add("kingdee");
		keywordsList.add("cosmic");
		keywordsList.add("sdk");
		keywordsList.add("bos");
		keywordsList.add("framework");
		config.put("keywords", keywordsList);
		config.put("author", userName);
		config.put("license", "MIT");
		JSONObject dependenciesJson = new JSONObject();
		config.put("dependencies", dependenciesJson);
		config.put("buildTime", formatter.format(buildTime));

		return config;
	}

	/**
	 * Overwrites the file at path with the object's compact JSON text, and wraps any failure in a
	 * RuntimeException.
	 */
	public void write(String path, JSONObject config)
	{
		try (FileWriter converterPackAgeConfigWriter = new FileWriter(path);)
		{
			converterPackAgeConfigWriter.write(config.toJSONString());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args)
	{

	}

}

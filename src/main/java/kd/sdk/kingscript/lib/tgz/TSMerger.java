/*
 * Merges type packages unpacked from tgz archives into one parent module. mergerPackageConfig
 * folds each sub-package's package.json into the parent's config, taking the union of dependencies
 * and the latest buildTime, and appends the sub-module name to a list file. mergerIndexDTs stages
 * the sub-package's root index.d.ts in a temp file and hands it to IndexDTSMerger. Both read the
 * current tar entry from the stream and share a DependenciesTSEntity. mergerPackageConfig sets its
 * buildTime, which mergerIndexDTs later reads, so the package config must be merged first or the
 * build time falls back to 1.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 合并SDK中Types实现
 */
public class TSMerger {

    /**
     * List file kept next to the merged package config, with one merged sub-module name appended
     * per line.
     */
    private static final String PACKAGE_SET_CONFIG = "package_config.properties";

    public static void mergerPackageConfig(DependenciesTSEntity depenTSEntity, TarArchiveInputStream tarIn, File newFile) throws IOException {

        //生成父模块标准config
        if (!newFile.exists()) {
            // The 1970 seed makes any real sub-package buildTime strictly later, so the first
            // merged sub-package supplies the root time.
            PackageConfig packageConfig = new PackageConfig(depenTSEntity.getParentModuleMark(), depenTSEntity.getParentModuleName(), LocalDateTime.of(1970, 1, 1, 0, 0, 0));
            packageConfig.write(newFile.getAbsolutePath(), packageConfig.buildConfig());
        }
        // 生成子包json
        long nanoNum = LocalDateTime.now().getNano();
        // The suffix is the nanosecond field of the current time, e.g. "sub_123456789.json", kept
        // in the same directory as newFile.
        File packageSubFile = new File(newFile.getParent() + File.separator + depenTSEntity.getSubModuleName() + "_" + nanoNum + ".json");
        new File(packageSubFile.getParent()).mkdirs();
        try (
                FileOutputStream fos = new FileOutputStream(packageSubFile)
        ) {
            // Copies only the bytes of the tar entry currently positioned in the stream, not the
            // rest of the archive.
            IOUtils.copy(tarIn, fos);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // 合并package.json
        String rootPackageStr = new String(Files.readAllBytes(Paths.get(newFile.getAbsolutePath())));
        JSONObject rootPackageJson = JSONObject.parseObject(rootPackageStr);

        // 子包config
        String subPackageStr = new String(Files.readAllBytes(Paths.get(packageSubFile.getAbsolutePath())));
        JSONObject subPackageJson = JSONObject.parseObject(subPackageStr);

        // 清理
        if (!packageSubFile.delete()) {
            throw new RuntimeException("delete packageconfig.json error: " + packageSubFile.getAbsolutePath());
        }

        // 合并依赖字段
        String rootDepenStr = rootPackageJson.getString("dependencies");
        JSONObject rootDepenJson;
        // A root config with no dependencies, or an empty value, starts from an empty object.
        if (StringUtils.isEmpty(rootDepenStr)) {
            rootDepenJson = new JSONObject();
        } else {
            rootDepenJson = JSONObject.parseObject(rootDepenStr);
        }

        String subDepenStr = subPackageJson.getString("dependencies");
        if (!StringUtils.isEmpty(subDepenStr)) {
            JSONObject subDepenJson = JSONObject.parseObject(subDepenStr);
            if (null != subDepenJson && subDepenJson.size() > 0) {
                Set<String> depenKeySet = subDepenJson.keySet();
                // Sub-package entries replace root entries with the same key. The key equal to the
                // parent's own "mark/name" (e.g. mark "@kd", name "sdk" giving "@kd/sdk") is
                // skipped so the parent never depends on itself.
                depenKeySet.stream().forEach(key -> {
                    if (key.equals(depenTSEntity.getParentModuleMark() + "/" + depenTSEntity.getParentModuleName())) {
                        // 排除自身引用
                        return;
                    }
                    rootDepenJson.put(key, subDepenJson.getString(key));
                });
            }
        }

        // Records every dependency accumulated in the root so far, not only those contributed by
        // this sub-package.
        List<String> tsDepenList = new ArrayList<>(rootDepenJson.keySet());
        depenTSEntity.setTsDepenList(tsDepenList);

        // 合并buildtime取最大
        String rootBuildTimeStr = rootPackageJson.getString("buildTime");
        // The root buildTime must be present and in PackageConfig.formatter's format; the seed
        // written above supplies one.
        LocalDateTime rootBuildTime = LocalDateTime.parse(rootBuildTimeStr, PackageConfig.formatter);

        String subBuildTimeStr = subPackageJson.getString("buildTime");
        // A sub-package without buildTime leaves both the entity and the root time unchanged. When
        // present, it is stored on the entity even if older, while the root keeps the maximum.
        if (null != subBuildTimeStr) {
            LocalDateTime subBuildTime = LocalDateTime.parse(subBuildTimeStr, PackageConfig.formatter);
            depenTSEntity.setBuildTime(subBuildTime);
            if (subBuildTime.isAfter(rootBuildTime)) {
                rootPackageJson.put("buildTime", subBuildTimeStr);
            }
        }
        rootPackageJson.put("dependencies", rootDepenJson);

        // FileWriter truncates newFile, so the whole merged JSON is rewritten each time.
        try (
                FileWriter converterPackAgeConfigWriter = new FileWriter(newFile.getAbsolutePath())
        ) {
            String formatJson = JSON.toJSONString(rootPackageJson, SerializerFeature.PrettyFormat);
            converterPackAgeConfigWriter.write(formatJson);

            // 记录所有解压后的子模块
            File packageSetConfigFile = new File(newFile.getParent() + File.separator + PACKAGE_SET_CONFIG);
            // Created on first use because StandardOpenOption.APPEND without CREATE fails on a
            // missing file.
            if (!packageSetConfigFile.exists()) {
                if (!packageSetConfigFile.createNewFile()) {
                    throw new RuntimeException("create new file error!");
                }
            }
            String writeStr = depenTSEntity.getSubModuleName() + System.getProperty("line.separator");
            Files.write(Paths.get(packageSetConfigFile.getAbsolutePath()), writeStr.getBytes(), StandardOpenOption.APPEND);

        } catch (Exception ex) {
            // RemoteException is an IOException subtype, so the failure fits the method's throws
            // clause.
            throw new RemoteException(ex.getMessage(), ex);
        }

    }

    public static void mergerIndexDTs(DependenciesTSEntity depenTSEntity, TarArchiveInputStream tarIn, File newFile) {
        // Stages the entry as "<name>.temp" beside the target, e.g. "index.d.ts.temp".
        String tempIndexPath = newFile.getParent() + File.separator + newFile.getName() + ".temp";
        try (
                FileOutputStream fos = new FileOutputStream(new File(tempIndexPath));
        ) {
            IOUtils.copy(tarIn, fos);
            IndexDTSMerger indexDTSMerger = new IndexDTSMerger(newFile.getAbsolutePath(), depenTSEntity.getParentModuleMark(), depenTSEntity.getParentModuleName());
            // Epoch seconds in UTC of the sub-package build time, or 1 when mergerPackageConfig
            // has not recorded one.
            Long buildTime = (depenTSEntity.getBuildTime() == null ? 1L : depenTSEntity.getBuildTime().toEpochSecond(java.time.ZoneOffset.UTC));

            // 当前子模块的类集合
            Set<String> allClassSet = new HashSet<>();
            if (null != depenTSEntity.getAllClassList()) {
                allClassSet.addAll(depenTSEntity.getAllClassList());
            }
            indexDTSMerger.merger(depenTSEntity, tempIndexPath, buildTime, allClassSet);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        try {
            // Runs after the try block has closed the output stream, so the temp file is no longer
            // held open.
            Files.delete(Paths.get(tempIndexPath));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    private static String getDepeModule(String line) {
        // Pulls the quoted value after types=, e.g. /// <reference types="foo" /> gives "foo".
        // Leading spaces inside the quotes are dropped, but trailing ones stay because [^"]+
        // consumes them first. With no match the result is "".
        String regex = "types\\s*=\\s*\"\\s*([^\"]+)\\s*\"";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(line);

        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

}

/*
 * Finds the SDK declaration package for one dependency, copies it into an output folder and
 * extracts it, once per sub-module. A path ending in .jar goes to ParseJavaJar. Any other path is
 * treated as a module directory whose script folder holds .tgz files and a module config file. The
 * shared localModuleSet records the sub-modules already extracted, so passing the same set for
 * several dependencies skips packages that were already unpacked.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DenpendenciesParse {

    private static final Logger logger = LoggerFactory.getLogger(DenpendenciesParse.class);

    public static void parseLibRepoJar(Set<String> localModuleSet, String libJarPath, String outLibPath) {
        try {
            DependenciesTSEntity sdkEntity;
            // 如果是远程sdk平台，进这个if，否则就是本地mc.json
            if (libJarPath.endsWith(".jar")) {
                sdkEntity = ParseJavaJar.getTgzForJar(libJarPath, outLibPath);
            } else {
                sdkEntity = getModuleTgz(libJarPath, outLibPath);
            }
            // 1. 判空
            if (null == sdkEntity.getSdkOutPathList() || sdkEntity.getSdkOutPathList().size() <= 0) {
                // No package was found, so nothing is extracted or recorded in localModuleSet.
                return;
            }
            String localSdkTgzPath = sdkEntity.getSdkPath();
            // Only the first copied package is used; getSdkPath logs a warning when there is more
            // than one.
            if (StringUtils.isEmpty(localSdkTgzPath)) {
                logger.info("localSdkTgz is null : " + libJarPath);
                return;
            }
            // 2. tgz包是否已经解压过：如果存在相同的子模块，校验已经解压过
            if (!StringUtils.isEmpty(sdkEntity.getSubModuleName()) && localModuleSet.contains(sdkEntity.getSubModuleName())) {
                // The copied package is deleted because its sub-module was already extracted. A
                // null or empty sub-module name never counts as seen.
                new File(localSdkTgzPath).delete();
                logger.info("tgz已经解压过，无需重复解压 : " + libJarPath);
                return;
            }
            // 3. tgz包 ==》 文件夹 ： 解压
            localModuleSet.add(sdkEntity.getSubModuleName());
            // The sub-module was recorded just above, before extraction, so it stays marked even
            // if extraction throws; a null or empty name is added as well.
            logger.info("parse jar : " + libJarPath);
            logger.info("parse tgz : " + localSdkTgzPath);
            logger.info("parent module : " + sdkEntity.getParentModuleName());
            logger.info("sub module : " + sdkEntity.getSubModuleName());
            // 解压
            ParseTsTgz.extractTgzFile(outLibPath, localSdkTgzPath, sdkEntity);
        } catch (Exception ex) {
            // Any failure is logged at info level and rethrown unchecked, so it reaches the
            // caller.
            logger.info("解压Tgz包异常", ex);
            throw new RuntimeException(ex);
        }
    }

    private static DependenciesTSEntity getModuleTgz(String libJarPath, String targetOut) {
        try {
            DependenciesTSEntity sdkDataWithJavaJarDto = new DependenciesTSEntity();
            List<String> sdkOutPathList = new ArrayList<>();
            // The list is attached before it is filled. getSdkOutPathList returns this same
            // reference, so the paths added below are visible to the caller.
            sdkDataWithJavaJarDto.setSdkOutPathList(sdkOutPathList);
            // SDK平台mc.json: 内部解析，找到sdk路径放行
            String tgzParentPath = libJarPath + File.separator + "script";
            // A missing or empty script folder yields the entity with an empty path list, which
            // parseLibRepoJar treats as nothing to extract.
            File tgzParentDir = new File(tgzParentPath);
            if (tgzParentDir.exists()) {
                if (tgzParentDir.listFiles().length <= 0) {
                    return sdkDataWithJavaJarDto;
                }
                for(File file : tgzParentDir.listFiles()) {
                    if (file.isFile() && file.getName().endsWith(".tgz")) {
                        String outTgz = targetOut + File.separator + file.getName();
                        // Copied under the same file name. Files.copy with no options throws if
                        // the target already exists, and that error surfaces as a
                        // RuntimeException.
                        Files.copy(Paths.get(file.getAbsolutePath()), Paths.get(outTgz));
                        sdkOutPathList.add(outTgz);
                    } else if (file.getName().equals(ParseJavaJar.SDK_MODULE_CONFIG)) {
                        try (BufferedReader reader = new BufferedReader(new FileReader(file.getAbsolutePath()))) {
                            ParseJavaJar.extractConfigWithJavaLib(reader, sdkDataWithJavaJarDto);
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }
            return sdkDataWithJavaJarDto;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}

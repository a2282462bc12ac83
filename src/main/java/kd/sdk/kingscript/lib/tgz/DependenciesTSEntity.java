/*
 * Mutable holder for what one dependency package contributes to extraction and declaration
 * merging: module identity, copied package paths, dependency and class lists, and build time.
 * Setters store lists by reference without copying. getSdkPath is the only member with logic
 * beyond get and set.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependenciesTSEntity {

    private static final Logger logger = LoggerFactory.getLogger(DependenciesTSEntity.class);

    /**
     * 父模块，SDK平台mc.json内的模块名
     */
    private String parentModuleName;

    /**
     * 父模块路径标识，避免本地调试和远程jar内的模块名相同；值为：本地文件绝对路径 或者 mc.json里的sdkUrl
     */
    private String parentModuleMark;

    /**
     * 每一个tgz包的名字
     */
    private String subModuleName;

    /**
     * 第三方服务的jar sdk模块，提取索引文件使用
     */
    private List<String> sdkOutPathList;

    /**
     * 依赖解压的tgz包内的TS依赖列表
     */
    private List<String> tsDepenList;

    /**
     * jar打包的时间，用于跟全局的TS类比对时间戳，选择保留的类
     */
    private LocalDateTime buildTime;

    /**
     * 包含所有的TS类
     */
    private List<String> allClassList;

    public List<String> getAllClassList() {
        return allClassList;
    }

    public void setAllClassList(List<String> allClassList) {
        this.allClassList = allClassList;
    }

    public List<String> getTsDepenList() {
        return tsDepenList;
    }

    public void setTsDepenList(List<String> tsDepenList) {
        this.tsDepenList = tsDepenList;
    }

    public LocalDateTime getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(LocalDateTime buildTime) {
        this.buildTime = buildTime;
    }

    public String getParentModuleMark() {
        return parentModuleMark;
    }

    public void setParentModuleMark(String parentModuleMark) {
        this.parentModuleMark = parentModuleMark;
    }

    public String getParentModuleName() {
        return parentModuleName;
    }

    public void setParentModuleName(String parentModuleName) {
        this.parentModuleName = parentModuleName;
    }

    public String getSubModuleName() {
        return subModuleName;
    }

    public void setSubModuleName(String subModuleName) {
        this.subModuleName = subModuleName;
    }

    /**
     * Returns the stored list itself, so any additions made through it change this entity.
     */
    public List<String> getSdkOutPathList() {
        return sdkOutPathList;
    }

    public void setSdkOutPathList(List<String> sdkOutPathList) {
        this.sdkOutPathList = sdkOutPathList;
    }

    /**
     * 只返回第一个sdk路径
     *
     * @return String
     */
    public String getSdkPath() {
        // Picks the first copied package. For [a.tgz, b.tgz] it logs two warnings, one holding the
        // list as JSON, and returns a.tgz. For a null or empty list it logs a warning and returns
        // null, so callers must handle null.
        if (null != sdkOutPathList && sdkOutPathList.size() > 0) {
            if (sdkOutPathList.size() > 1) {
                logger.warn("the number of sdk tgz packages exceeds one");
                logger.warn(JSONObject.toJSONString(sdkOutPathList));
            }
            return sdkOutPathList.get(0);
        }
        logger.warn("the number of sdk tgz packages is empty");
        return null;
    }

}

package kd.sdk.kingscript.types.adapter.config;

import java.util.List;

import kd.sdk.kingscript.types.ScriptObject;
import kd.sdk.kingscript.types.TypeConfigLevel;

/**
 * @description 用户自定义的类型注册信息列表
 */
public interface TypeAdapterConfig {

    /**
     * @return 配置的级别
     */
    TypeConfigLevel level();

    /**
     * @return 返回需要自动适配的包路径前缀<br>
     * 如果需要使脚本平台默认开启类型适配功能,使用此方法指定需要的包路径前缀,对应用户的java类,则需要使用TypeAdapterConfig的直接配置
     */
    String[] getAutoAdaptPackagePrefixes();

    /**
     * @return TypeAdapter的配置项
     */
    <S, T extends ScriptObject> List<TypeAdapterConfigItem<S, T>> getConfigItems();
}

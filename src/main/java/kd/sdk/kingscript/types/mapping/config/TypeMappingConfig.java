package kd.sdk.kingscript.types.mapping.config;

import java.util.List;

import kd.sdk.kingscript.types.TypeConfigLevel;

/**
 * 公开配置项, 被ServiceLoader识别
 *
 */
public interface TypeMappingConfig {

    /**
     * @param <S> 源类型
     * @param <T> 目标类型
     * @return List
     */
    <S, T> List<TypeMappingConfigItem<S, T>> getConfigItems();

    /**
     * 映射设置优先级。
     *
     * @return 优先级
     */
    TypeConfigLevel level();

}

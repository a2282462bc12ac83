package kd.sdk.kingscript.types.adapter.config;

import java.util.function.Function;

/**
 * @description 类型适配对象配置项<br/>
 * <pre>
 *   EXAMPLE:
 *   TypeAdapterConfigItem<Double, String> configItem = new TypeAdapterConfigItem<Double, String>(Double.class, String.class, false, obj -> {
 *       return obj + "bbb";
 *   });
 * </pre>
 */
public final class TypeAdapterConfigItem<S, T> {

    private final Class<S> sourceType;

    private final Class<T> targetType;

    private final Function<S, T> converter;

    private final boolean includeSubTypes;

    /**
     * @param sourceType     源对象类型
     * @param targetType     目标对象类型
     * @param includeSubTypes 是否包含子类型
     * @param converter      数据转换逻辑
     */
    public TypeAdapterConfigItem(Class<S> sourceType, Class<T> targetType, boolean includeSubTypes, Function<S, T> converter) {
        // Arguments are stored as given, with no null checks, and never change after construction.
        this.sourceType = sourceType;
        this.targetType = targetType;
        this.includeSubTypes = includeSubTypes;
        this.converter = converter;
    }

    public Class<S> getSourceType() {
        return sourceType;
    }

    public Class<T> getTargetType() {
        return targetType;
    }

    public boolean isIncludeSubTypes() {
        return includeSubTypes;
    }

    public Function<S, T> getConverter() {
        return converter;
    }

    @Override
    public String toString() {
        // Both types are dereferenced here, so a null source or target type throws
        // NullPointerException when the item is printed.
        return sourceType.getName() + "->" + targetType.getName();
    }
}

/*
 * Immutable holder for one mapping: the source and target types, a predicate that decides whether
 * a source value is accepted, and the converter applied to accepted values. TypeMappings passes
 * all four parts unchanged to HostAccess.Builder.targetTypeMapping.
 */
package kd.sdk.kingscript.types.mapping.config;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 类型映射配置项
 *
 */
public final class TypeMappingConfigItem<S, T> {

    private final Class<S> sourceType;

    private final Class<T> targetType;

    private final Predicate<S> accepts;

    private final Function<S, T> converter;

    public TypeMappingConfigItem(Class<S> sourceType, Class<T> targetType,
                                 Predicate<S> accepts, Function<S, T> converter) {
        this.sourceType = sourceType;
        this.targetType = targetType;
        this.accepts = accepts;
        this.converter = converter;
    }

    public Class<S> getSourceType() {
        return sourceType;
    }

    public Class<T> getTargetType() {
        return targetType;
    }

    public Predicate<S> getAccepts() {
        return accepts;
    }

    public Function<S, T> getConverter() {
        return converter;
    }

}

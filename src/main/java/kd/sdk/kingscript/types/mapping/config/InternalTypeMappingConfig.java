/*
 * Supplies, at ENGINE level, one built-in mapping from numeric script values to BigDecimal.
 */
package kd.sdk.kingscript.types.mapping.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.kingscript.types.TypeConfigLevel;

import org.graalvm.polyglot.Value;

/**
 * 内部类型映射配置项。
 *
 */
public final class InternalTypeMappingConfig implements TypeMappingConfig {

    @Override
    public TypeConfigLevel level() {
        return TypeConfigLevel.ENGINE;
    }

    @Override
    public <S, T> List<TypeMappingConfigItem<S, T>> getConfigItems() {
        List<TypeMappingConfigItem<S, T>> list = new ArrayList<>();
        list.add(mapBigDecimal());
        return list;
    }

    /**
     * A number that fits a double must also be finite, while a number too large for a double is
     * always accepted. Parsing toString keeps the printed form, so 0.1 becomes exactly 0.1 rather
     * than the binary expansion of the double.
     */
    private static TypeMappingConfigItem mapBigDecimal() {
        // NaN、Infinity不能转成BigDecimal
        return new TypeMappingConfigItem<>(Value.class, BigDecimal.class, value -> value.isNumber() && (!value.fitsInDouble() || Double.isFinite(value.asDouble())),
                value -> new BigDecimal(value.toString()));
    }

}

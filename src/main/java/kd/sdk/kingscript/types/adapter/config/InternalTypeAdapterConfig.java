/*
 * Engine-level adapter configuration that turns on automatic type adaptation for every class whose
 * package name starts with "kd." and returns null instead of a list of explicit conversion items.
 */
package kd.sdk.kingscript.types.adapter.config;

import java.util.List;

import kd.sdk.kingscript.types.ScriptObject;
import kd.sdk.kingscript.types.TypeConfigLevel;

/**
 * @description TypeAdapter的内部配置
 */
public class InternalTypeAdapterConfig implements TypeAdapterConfig {


    @Override
    public TypeConfigLevel level() {
        return TypeConfigLevel.ENGINE;
    }

    /**
     * @return 返回需要自动适配的包路径前缀，内置的路径为["kd."]
     */
    @Override
    public String[] getAutoAdaptPackagePrefixes() {
        return new String[]{"kd."};
    }

    @Override
    public <S, T extends ScriptObject> List<TypeAdapterConfigItem<S, T>> getConfigItems() {
        return null;
    }
}

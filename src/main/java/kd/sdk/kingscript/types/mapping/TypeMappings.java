/*
 * Builds the polyglot host type mappings. Mapping configs found through ServiceLoader are loaded
 * once, ordered by level and kept, then applied to each HostAccess.Builder passed to setup. After
 * them come mappings that turn a script value holding a ScriptObjectWrapper back into the wrapped
 * Java object, one for each adapter item.
 */
package kd.sdk.kingscript.types.mapping;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.kingscript.types.adapter.config.TypeAdapterConfigItem;
import kd.sdk.kingscript.types.convert.TypeConvertInterceptor;
import kd.sdk.kingscript.types.mapping.config.TypeMappingConfig;
import kd.sdk.kingscript.types.mapping.config.TypeMappingConfigItem;
import kd.sdk.kingscript.types.wrapper.ScriptObjectWrapper;

import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

public final class TypeMappings {

    private static final List<TypeMappingConfigItem<Object, Object>> configList = new ArrayList<>();

    private static final AtomicBoolean loaded = new AtomicBoolean();

    public static synchronized void setup(HostAccess.Builder builder) {
        //初始化全局mappings
        if (loaded.compareAndSet(false, true)) {
            List<TypeMappingConfig> spiList = new ArrayList<>();
            ServiceLoader<TypeMappingConfig> sl = ServiceLoader.load(TypeMappingConfig.class);
            Iterator<TypeMappingConfig> iterator = sl.iterator();
            while (iterator.hasNext()) {
                spiList.add(iterator.next());
            }
            //优先级排序
            spiList.sort(Comparator.comparingInt(t -> t.level().ordinal()));
            for (TypeMappingConfig tmc : spiList) {
                List<TypeMappingConfigItem<Object, Object>> configItems = tmc.getConfigItems();
                if (configItems != null && !configItems.isEmpty()) {
                    configList.addAll(configItems);
                }
            }
        }
        //配置到传入的 builder
        for (TypeMappingConfigItem<Object, Object> item : configList) {
            builder.targetTypeMapping(item.getSourceType(), item.getTargetType(),
                    item.getAccepts(), item.getConverter());
        }
        //目标为java类型
        for (TypeAdapterConfigItem item : TypeConvertInterceptor.getAdapterConfigItems()) {
            // GraalJS 22.0只按Value匹配代理对象(包装类型多为ProxyObject)
            builder.targetTypeMapping(Value.class, item.getSourceType(), v -> {
                Object w = wrapperOf(v);
                if (w instanceof ScriptObjectWrapper && item.getTargetType().isInstance(w)) {
                    return item.getSourceType().isAssignableFrom(((ScriptObjectWrapper) w).unwrap().getClass());
                }
                return false;
            }, v -> ((ScriptObjectWrapper) wrapperOf(v)).unwrap());
        }
    }

    private static Object wrapperOf(Value v) {
        // Yields null for any other kind of Value, which the accept check then rejects.
        return v.isProxyObject() ? v.asProxyObject() : v.isHostObject() ? v.asHostObject() : null;
    }

}

/*
 * Builds, once, the registry that maps Java source types to script wrapper types and their
 * converters. setup loads every TypeAdapterConfig provider through ServiceLoader, orders them by
 * level, registers their explicit config items, and then scans each provider's package prefixes
 * for @SdkScriptWrapper classes through collectAutoAdaptedItems. Both phases share definedTypeMap
 * and the config map, so a source type bound to two different wrapper types raises ScriptException
 * wherever the second binding appears. An auto-scanned wrapper is adapted either through a public
 * static factory named by sharedOf or, when it wraps itself, through DynamicScriptProxyWrapper.
 * The public helpers expose the same annotation rules to other callers.
 */
package kd.sdk.kingscript.types.adapter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.monitor.cost.Cost;
import kd.sdk.kingscript.types.ScriptObject;
import kd.sdk.kingscript.types.adapter.config.TypeAdapterConfig;
import kd.sdk.kingscript.types.adapter.config.TypeAdapterConfigItem;
import kd.sdk.kingscript.types.wrapper.DynamicScriptProxyWrapper;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;

/**
 * java对象的扩展脚本适配器
 */
public final class TypeAdapters {

    /**
     * Flipped to true before any loading starts, so only the first setup call does work, even
     * across threads, and every later call returns without touching the supplied collections.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean();

    private static final Logger logger = Logs.getLogger();

    /**
     * The three collections are owned by the caller and must be mutable, because they are only
     * appended to or put into. Results from several providers end up in them in registration
     * order.
     */
    public static void setup(
            Map<Class, TypeAdapterConfigItem> wrapItemMap,
            List<Class> wrapClassList,
            List<TypeAdapterConfigItem> adapterConfigItems) {


        if (loaded.compareAndSet(false, true)) {

            // Source type to wrapper type, and source type to the provider that defined it; both
            // are used for duplicate detection and for error messages.
            Map<Class, Class> definedTypeMap = new HashMap<>();
            Map<Class, TypeAdapterConfig> adaptedTACMap = new HashMap<>();

            List<TypeAdapterConfig> spiList = new ArrayList<>();

            // Providers are found through the standard service-provider mechanism, so each needs a
            // META-INF/services entry visible to the context class loader.
            ServiceLoader<TypeAdapterConfig> sl = ServiceLoader.load(TypeAdapterConfig.class);

            // Providers are copied into a list so they can be sorted by the ordinal of their
            // level; a lower ordinal registers first and wins the error message's first position
            // on conflicts.
            Iterator<TypeAdapterConfig> iterator = sl.iterator();
            while (iterator.hasNext()) {
                spiList.add(iterator.next());
            }

            //按配置加载等级加载
            spiList.sort(Comparator.comparingInt(t -> t.level().ordinal()));

            //添加TypeAdapterItem
            for (TypeAdapterConfig currentTAC : spiList) {
                List<TypeAdapterConfigItem<Object, ScriptObject>> configItems = currentTAC.getConfigItems();
                logger.debug("[TypeAdapterConfig-" + currentTAC.level() + "] " + currentTAC.getClass().getName() +
                        " config item: " + (configItems == null ? 0 : configItems.size()));
                // A provider with a null or empty item list is only logged, with a count of 0.
                if (configItems == null || configItems.isEmpty()) {
                    continue;
                }
                for (TypeAdapterConfigItem<Object, ScriptObject> item : configItems) {
                    Class sourceType = item.getSourceType();
                    Class adaptedTargetType = definedTypeMap.get(sourceType);
                    // Re-registering the same source with the same target is allowed and
                    // overwrites the map entries, but it appends the item to both lists again;
                    // String to A followed by String to B throws.
                    if (adaptedTargetType != null && adaptedTargetType != item.getTargetType()) {
                        TypeAdapterConfig alreadyDefineTAC = adaptedTACMap.get(sourceType);
                        throw new ScriptException("[TypeAdapterConfig] duplicate define " + sourceType.getName() +
                                " wrapper: " + adaptedTargetType.getName() + "@" + alreadyDefineTAC +
                                " and " + item.getTargetType().getName() + "@" + currentTAC);
                    }
                    adaptedTACMap.put(sourceType, currentTAC);
                    wrapItemMap.put(sourceType, item);
                    adapterConfigItems.add(item);
                    wrapClassList.add(sourceType);
                    definedTypeMap.put(sourceType, item.getTargetType());
                    String msg = "[Encapsulated]" + sourceType.getName() + " -> " + item.getTargetType().getName();
                    // Source equal to target marks an item that adapts its own type; only the log
                    // label changes.
                    if (sourceType == item.getTargetType()) {
                        msg = "[Functional]" + sourceType.getName();
                    }
                    logger.debug("[TypeAdapterConfig] " + msg);
                }
            }

            //自动扫描配置的包
            Set<String> scanedSet = new HashSet<>();
            // Package scanning starts only after explicit items from every provider are
            // registered, so an explicit mapping from any level is visible when scanned classes
            // are checked.
            for (TypeAdapterConfig currentTAC : spiList) {
                String[] packages = currentTAC.getAutoAdaptPackagePrefixes();
                // A null prefix array is treated as no packages.
                if (packages == null) {
                    packages = new String[0];
                }
                List<String> tobeScanList = new ArrayList<>(packages.length);
                for (final String pk : packages) {
                    // Each prefix string is scanned at most once, claimed by the first provider in
                    // level order; the match is exact text, so "a.b" and "a.b.c" are both scanned.
                    if (scanedSet.add(pk)) {
                        tobeScanList.add(pk);
                    }
                }

                logger.debug("[AutoMappingType-" + currentTAC.level() + "] " + currentTAC.getClass().getName() +
                        " scan packages: " + Arrays.toString(packages) + "->" + tobeScanList);
                if (tobeScanList.isEmpty()) {
                    continue;
                }


                // The scan also writes its finds into both maps so that classes in the same scan
                // are checked against each other; the puts below repeat the same values.
                List<TypeAdapterConfigItem> items = collectAutoAdaptedItems(definedTypeMap, adaptedTACMap, currentTAC, tobeScanList.toArray(new String[tobeScanList.size()]));
                for (TypeAdapterConfigItem item : items) {
                    Class sourceType = item.getSourceType();
                    adaptedTACMap.put(sourceType, currentTAC);
                    wrapItemMap.put(sourceType, item);
                    adapterConfigItems.add(item);
                    wrapClassList.add(sourceType);
                    definedTypeMap.put(sourceType, item.getTargetType());

                    String msg = "[Encapsulated]" + sourceType.getName() + " -> " + item.getTargetType().getName();
                    if (sourceType == item.getTargetType()) {
                        msg = "[Functional]" + sourceType.getName();
                    }
                    logger.debug("[AutoMappingType] " + msg);
                }
            }

        }

    }

    /**
     * 根据注解, 获取sharedOf方法
     */
    public static Method getSdkScriptWrapperSharedOfMethod(final Class<?> scriptObjectType) {
        // Returns null when the class has no annotation or wraps itself; an annotated class that
        // does not implement ScriptObject is a definition error.
        final SdkScriptWrapper sdkScriptWrapper = scriptObjectType.getAnnotation(SdkScriptWrapper.class);

        if (sdkScriptWrapper != null) {
            if (!ScriptObject.class.isAssignableFrom(scriptObjectType)) {
                throw new ScriptException("[AutoMappingType] " + scriptObjectType.getName() +
                        " non compliant definition, interface not implemented: " + ScriptObject.class.getName());
            }

            final Class<?> sourceType = sdkScriptWrapper.javaType();
            // 包装自己
            if (sourceType == scriptObjectType || sourceType == Object.class) {
                return null;
            }
            // The factory is looked up by the annotation's sharedOf name with the annotated
            // javaType as argument.
            return getSharedOfMethod(scriptObjectType, sourceType, sdkScriptWrapper.sharedOf());
        }

        return null;

    }

    /**
     * Tries an exact one-argument public static match first; if none exists, falls back to any
     * public one-parameter static method of that name whose parameter type accepts sourceType,
     * e.g. of(List) for an ArrayList source. An exact match that is not static returns null
     * without trying the fallback.
     */
    private static Method getSharedOfMethod(final Class<?> targetType, final Class<?> sourceType, final String sharedOf) {
        try {
            final Method method = targetType.getMethod(sharedOf, sourceType);
            if (method == null) {
                return null;
            }
            if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                return null;
            }
            return method;

        } catch (NoSuchMethodException e) {
            // getMethods includes inherited public methods and has no defined order, so with
            // several matching overloads the one returned is not fixed.
            for (final Method method : targetType.getMethods()) {
                if (!sharedOf.equals(method.getName())) {
                    continue;
                }
                if (method.getParameterCount() != 1) {
                    continue;
                }
                if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                final Class<?> param1Type = method.getParameterTypes()[0];
                // 返回第一个适配的
                if (param1Type.isAssignableFrom(sourceType)) {
                    return method;
                }
            }
        }
        return null;

    }

    /**
     * Walks from the runtime class up its superclasses, stopping before Object, and is true only
     * if every class is unannotated or self-wrapping; e.g. B extends A, where A is annotated with
     * javaType String, gives false.
     */
    public static boolean isWrapSelfObjectType(Object object) {
        Class<?> cls = object.getClass();
        do {

            if (!isWrapSelfObjectType(cls)) {
                return false;
            }
            cls = cls.getSuperclass();

        } while (cls != Object.class);
        return true;
    }

    /**
     * An unannotated class counts as self-wrapping; an annotated one does so when javaType is the
     * class itself or Object.
     */
    public static boolean isWrapSelfObjectType(Class<?> objectType) {
        final SdkScriptWrapper sdkScriptWrapper = objectType.getAnnotation(SdkScriptWrapper.class);
        if (sdkScriptWrapper != null) {
            Class<?> sourceType = sdkScriptWrapper.javaType();
            return sourceType == objectType || sourceType == Object.class;
        }
        return true;
    }

    /**
     * 自定TypeAdapterConfigItem
     */
    private static List<TypeAdapterConfigItem> collectAutoAdaptedItems(
            Map<Class, Class> definedTypeMap,
            Map<Class, TypeAdapterConfig> definedTACMap,
            TypeAdapterConfig currentTAC,
            String... packages) {
        // The whole scan is timed through a Cost that is closed on both return and throw.
        try (Cost cost = Collector.cost("TypeAdapters.collectAutoAdaptedItems", currentTAC.getClass().getName()).logOnClose()) {
            List<TypeAdapterConfigItem> adapters = new ArrayList<>();
            // The package match is plain text on the dotted path, so "com/x/Foo.class" becomes
            // "com.x.Foo.class"; prefix "com.x" also matches "com.xy.Bar.class".
            Reflections reflections = new Reflections(new ConfigurationBuilder()
                    .forPackages(packages)
                    // forPackages只选出类路径条目，条目内的类仍需按包前缀过滤
                    .filterInputsBy(file -> file.endsWith(".class") && Arrays.stream(packages).anyMatch(file.replace('/', '.')::startsWith))
                    .setScanners(Scanners.TypesAnnotated));
            // Sorting by class name gives a repeatable registration order and repeatable conflict
            // errors; classes sharing a name compare equal and only one is kept.
            Set<Class<?>> set = new TreeSet<>(Comparator.comparing(Class::getName));
            set.addAll(reflections.getTypesAnnotatedWith(SdkScriptWrapper.class));

            for (Class<?> targetType : set) {

                final SdkScriptWrapper sdkScriptWrapper = targetType.getAnnotation(SdkScriptWrapper.class);
                // Skips any returned type on which getAnnotation does not find the annotation.
                if (sdkScriptWrapper == null) {
                    continue;
                }
                // A ScriptException here aborts setup; items found earlier in this scan are not
                // returned.
                if (!ScriptObject.class.isAssignableFrom(targetType)) {
                    throw new ScriptException("[AutoMappingType] " + targetType.getName() +
                            " non compliant definition, interface not implemented: " + ScriptObject.class.getName());
                }

                // Non-public or abstract wrappers are skipped before the duplicate check, so they
                // never cause a conflict.
                Class<?> sourceType = sdkScriptWrapper.javaType();
                // 当前类必须要是可以实例化, 1. 有静态方法 2. 包装自己
                if (!Modifier.isPublic(targetType.getModifiers()) || Modifier.isAbstract(targetType.getModifiers())) {
                    logger.debug("[No mapping required] [not implement]" + targetType.getName());
                    continue;
                }

                // The map holds explicit items from all providers plus classes found by earlier
                // scans and earlier in this one.
                Class<?> definedTargetType = definedTypeMap.get(sourceType);

                // 包装相同类型, 不同Wrapper
                if (definedTargetType != null && definedTargetType != targetType) {
                    TypeAdapterConfig alreadyDefineTAC = definedTACMap.get(sourceType);
                    throw new ScriptException("[AutoMappingType] duplicate define " + sourceType.getName() +
                            " wrapper: " + definedTargetType.getName() + "@" + alreadyDefineTAC +
                            " and " + targetType.getName() + "@" + currentTAC);
                }
                // javaType equal to the class itself or to Object means the wrapper adapts its own
                // instances.
                boolean wrapSelf = sourceType == targetType || sourceType == Object.class;

                String sharedOf = sdkScriptWrapper.sharedOf();
                try {
                    final Method method = getSharedOfMethod(targetType, sourceType, sharedOf);
                    if (method != null) {
                        // 有静态方法, 不能同时包装自己
                        if (wrapSelf) {
                            // A self-wrapping class that also declares a sharedOf factory is
                            // rejected as a definition error.
                            throw new ScriptException("[AutoMappingType] defined " + sharedOf +
                                    " method, but @SdkScriptObject need to specify javaType(can't be " + Object.class.getSimpleName() +
                                    " and " + targetType.getSimpleName() + "): " + targetType.getName() + "@" + currentTAC);
                        }

                        method.setAccessible(true);
                        // The converter calls the static factory with a null receiver and turns
                        // any reflective failure, including one thrown by the factory, into a
                        // ScriptException.
                        TypeAdapterConfigItem adapterItem = new TypeAdapterConfigItem(sourceType, targetType, sdkScriptWrapper.includeSubTypes(), (obj) -> {
                            try {
                                return method.invoke(null, obj);
                            } catch (Exception e) {
                                throw ScriptException.wrap(e);
                            }
                        });
                        adapters.add(adapterItem);
                        // 同一次扫描中的其他包装类型也要能检查到重复定义
                        definedTypeMap.put(sourceType, targetType);
                        definedTACMap.put(sourceType, currentTAC);
                        continue;
                    }
                    if (wrapSelf) {
                        // Self-wrapping entries are keyed by the wrapper class even when javaType
                        // is Object; so a class Foo with javaType Object registers as Foo to Foo,
                        // and two such classes never conflict on Object.
                        sourceType = targetType;
                        TypeAdapterConfigItem adapterItem = new TypeAdapterConfigItem(sourceType, targetType, sdkScriptWrapper.includeSubTypes(), (obj) -> {
                            try {
                                // Instances of the wrapper class are adapted by the dynamic proxy
                                // wrapper rather than by a factory.
                                return DynamicScriptProxyWrapper.wrap(obj);
                            } catch (Exception e) {
                                throw ScriptException.wrap(e);
                            }
                        });
                        adapters.add(adapterItem);
                        definedTypeMap.put(sourceType, targetType);
                        definedTACMap.put(sourceType, currentTAC);
                        continue;
                    }
                    //不存在静态方法, 不能包装非自己
                    logger.warn("[AutoMappingType] ignore " + targetType.getName() + ", undefine wrapper method: public static " +
                            targetType.getSimpleName() + " " + sharedOf + "(" + sourceType.getSimpleName() + ")");
                } catch (ScriptException e) {
                    // 配置错误
                    throw e;
                } catch (Exception e) {
                    // Definition errors are rethrown unchanged; any other failure during the
                    // lookup only logs a warning and skips the class.
                    logger.warn("[AutoMappingType] ignore " + targetType.getName() + ", undefine wrapper method: public static " +
                            targetType.getSimpleName() + " " + sharedOf + "(" + sourceType.getSimpleName() + ")");
                }

            }
            // Items come back in class-name order, each already recorded in both maps.
            return adapters;
        }
    }
}

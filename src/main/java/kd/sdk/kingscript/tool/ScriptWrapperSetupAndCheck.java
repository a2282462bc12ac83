/*
 * Reads @SdkScriptWrapper from a set of classes and maps each wrapped Java type, and its wrapper,
 * to a script-visible full name. It rejects duplicate javaTypes, duplicate names, and names that
 * clash with a loadable class. check runs the pass into throwaway collections only to validate;
 * setupSdkReplaceTypeMap fills the caller's maps and set.
 */
package kd.sdk.kingscript.tool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkScriptWrapper;

public final class ScriptWrapperSetupAndCheck {

    public static void check(Class<?>[] allSdkClass) {
        new ScriptWrapperSetupAndCheck().doSetupSdkReplaceTypeMap(allSdkClass);
    }

    public static void setupSdkReplaceTypeMap(Class<?>[] allSdkClass, Map<String, String> sdkReplaceTypeMap, Map<String, Class<?>> sdkReplaceTypeClassMap, Set<String> replaceWrapperClassNameSet) {
        new ScriptWrapperSetupAndCheck(sdkReplaceTypeMap, sdkReplaceTypeClassMap, replaceWrapperClassNameSet).doSetupSdkReplaceTypeMap(allSdkClass);
    }

    private final Map<String, String> sdkReplaceTypeMap;
    private final Map<String, Class<?>> sdkReplaceTypeClassMap;
    private final Set<String> replaceWrapperClassNameSet;

    private ScriptWrapperSetupAndCheck() {
        sdkReplaceTypeMap = new HashMap<>();
        sdkReplaceTypeClassMap = new HashMap<>();
        replaceWrapperClassNameSet = new HashSet<>();
    }

    /**
     * The caller's collections are written directly, and entries already in them are kept.
     */
    private ScriptWrapperSetupAndCheck(Map<String, String> sdkReplaceTypeMap, Map<String, Class<?>> sdkReplaceTypeClassMap, Set<String> replaceWrapperClassNameSet) {
        this.sdkReplaceTypeMap = sdkReplaceTypeMap;
        this.sdkReplaceTypeClassMap = sdkReplaceTypeClassMap;
        this.replaceWrapperClassNameSet = replaceWrapperClassNameSet;
    }

    private void setSdkReplaceType(String className, String typeName) {
        sdkReplaceTypeMap.put(className, typeName);
    }

    private void doSetupSdkReplaceTypeMap(Class<?>[] allSdkClass) {
        Map<String, Class> aliasWrapperMap = new HashMap<>();
        Map<Class, Class> javaTypeWrapperMap = new HashMap<>();
        for (Class<?> wrapperCls : allSdkClass) {
            if (EngineConfigForGen.skipInnerWrapper(wrapperCls)) {
                continue;
            }

            // Skips a class already recorded as a wrapper, such as a repeat in the array, so it is
            // not reported as a duplicate of itself.
            if (javaTypeWrapperMap.containsValue(wrapperCls)) {
                continue;
            }
            SdkScriptWrapper wrapper = wrapperCls.getAnnotation(SdkScriptWrapper.class);
            if (wrapper != null) {
                //支持别名或替换
                String aliasName = wrapper.scriptName();
                Class<?> javaType = wrapper.javaType();
                // Object.class means no javaType was given; the wrapper then stands for itself,
                // and no replacement mapping is made below.
                if (javaType == Object.class) {
                    javaType = wrapperCls;
                }
                if (aliasName == null || aliasName.trim().isEmpty()) {
                    aliasName = wrapperCls.getSimpleName();
                }
                Class<?> existsWrapperCls = javaTypeWrapperMap.get(javaType);
                if (existsWrapperCls != null) {
                    String error = "[@SdkScriptWrapper] 不允许存在相同的javaType(" + javaType.getName() + "): " + existsWrapperCls.getName() + "和" + wrapperCls.getName();
                    throw new RuntimeException(error);
                }
                javaTypeWrapperMap.put(javaType, wrapperCls);

                // The script name always lives in the wrapper's own package.
                String aliasFullName = wrapperCls.getPackage().getName() + '.' + aliasName;
                existsWrapperCls = aliasWrapperMap.get(aliasFullName);
                if (existsWrapperCls != null) {
                    String error = "[@SdkScriptWrapper] 不允许存在相同的scriptName(" + aliasFullName + "): " + existsWrapperCls.getName() + "和" + wrapperCls.getName();
                    throw new RuntimeException(error);
                }
                aliasWrapperMap.put(aliasFullName, wrapperCls);

                if (wrapperCls != javaType) {
                    if (!wrapperCls.getName().equals(aliasFullName)) {
                        try {
                            // A class that loads under this full name would be shadowed, so
                            // registration fails; ClassNotFoundException is the expected outcome.
                            Class.forName(aliasFullName);
                            throw new RuntimeException("[@SdkScriptWrapper] " + wrapperCls.getName() + "的scriptName命名与此类冲突: " + aliasFullName);
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                    // For example, wrapper a.b.FooWrapper with javaType a.c.Foo and scriptName
                    // "Foo" maps both a.c.Foo and a.b.FooWrapper to "a.b.Foo", and maps a.c.Foo to
                    // the FooWrapper class.
                    setSdkReplaceType(javaType.getName(), aliasFullName);
                    setSdkReplaceType(wrapperCls.getName(), aliasFullName);

                    sdkReplaceTypeClassMap.put(javaType.getName(), wrapperCls);
                }
                replaceWrapperClassNameSet.add(wrapperCls.getName());
            }
        }
    }
}

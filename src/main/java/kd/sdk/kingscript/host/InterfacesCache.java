package kd.sdk.kingscript.host;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache interfaces of an object type.
 */
public final class InterfacesCache {
	private static final Map<Class<?>, Class<?>[]> interfacesMap = new ConcurrentHashMap<>();

	public static Class<?>[] getAllInterfaces(Class<?> cls) {
		Class<?>[] interfaces = interfacesMap.get(cls);
		if (interfaces != null) {
			return interfaces;
		}

		return interfacesMap.computeIfAbsent(cls, t -> {
			Set<Class<?>> interfaceSet = new HashSet<>();
			Class<?> clazz = t;
			while (clazz != null) {
				interfaceSet.addAll(Arrays.asList(clazz.getInterfaces()));
				clazz = clazz.getSuperclass();
			}
			return interfaceSet.toArray(new Class[interfaceSet.size()]);
		});
	}
}

/*
 * Computes, and caches per class in a shared concurrent map, every interface a class implements
 * directly, through its superclasses or through interface inheritance. The result feeds the
 * interface list of script proxies.
 */
package kd.sdk.kingscript.host;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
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
		// Hits are answered without entering computeIfAbsent.
		if (interfaces != null) {
			return interfaces;
		}

		return interfacesMap.computeIfAbsent(cls, t -> {
			Set<Class<?>> interfaceSet = new HashSet<>();
			Class<?> clazz = t;
			while (clazz != null) {
				// 含接口继承的父接口
				Deque<Class<?>> todo = new ArrayDeque<>(Arrays.asList(clazz.getInterfaces()));
				while (!todo.isEmpty()) {
					Class<?> i = todo.pop();
					// add returns false for an interface already seen, so an interface reached by
					// two paths is expanded once.
					if (interfaceSet.add(i)) {
						todo.addAll(Arrays.asList(i.getInterfaces()));
					}
				}
				clazz = clazz.getSuperclass();
			}
			// The array order follows the HashSet and is unspecified.
			return interfaceSet.toArray(new Class[interfaceSet.size()]);
		});
	}
}

/*
 * Memoizes whatever the supplied generator builds under a key made from the superclass, the
 * interface list, the common loader and the override flag. It also hands out a global,
 * ever-increasing sequence number for adapter class name suffixes. A lookup builds the string key
 * and checks a bounded LRU cache. On a miss it takes a per-key lock object from a concurrent map,
 * so that for any one key only one thread at a time runs the generator while the others wait and
 * then reuse its result.
 */
package kd.sdk.kingscript.engine.inherit;

import com.oracle.truffle.js.runtime.util.LRUCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class AdapterClassCache {
	private static final AtomicInteger suffixSeq = new AtomicInteger();
	private static final LRUCache<String, Object> cache = new LRUCache<>(4096);
	private static final Map<String, Object> lockMap = new ConcurrentHashMap<>(1024);

	/**
	 * adapter class name suffix.
	 */
	public static int getAdapterClassNameSuffixSeq() {
		return suffixSeq.getAndIncrement();
	}

	public static <T> T getOrGeneratedClassLoader(
			Class<?> superClass,
			List<Class<?>> interfaces,
			ClassLoader commonLoader,
			boolean classOverride,
			final Supplier<T> generator) {
		final StringBuilder sb = new StringBuilder(1024);
		sb.append(superClass.getName());
		if (!interfaces.isEmpty()) {
			for (final Class<?> cls : interfaces) {
				sb.append('#').append(cls.getName());
			}
		}
		// The loader goes in through its toString, and the flag maps true to '0' and false to '1';
		// for example superclass a.B with interface c.D, loader text L and override on gives
		// "a.B#c.D#L#0".
		sb.append('#').append(commonLoader).append('#').append(classOverride ? '0' : '1');
		final String key = sb.toString();

		Object ret = cache.get(key);
		if (ret == null) {
			Object lock = lockMap.get(key);
			if (lock == null) {
				// computeIfAbsent ensures that racing threads share one lock object per key, so
				// the synchronized block below really serializes them.
				lock = lockMap.computeIfAbsent(key, k -> new Object());
			}
			synchronized (lock) {
				// Checked again under the lock because another thread may have generated and
				// stored the value while this one was waiting.
				ret = cache.get(key);
				if (ret == null) {
					ret = generator.get();
					cache.put(key, ret);
				}
			}
		}
		return (T) ret;
	}
}

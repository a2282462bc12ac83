/*
 * Hands out one reference-counted engine per thread so that nested callers share it. create looks
 * up the thread's current engine and reuses it if it is already a shared proxy, wraps it
 * otherwise, or builds a new one from the supplier when none exists, and then counts one more
 * reference. The proxy implements both the engine interface and SharedEngine and forwards calls to
 * the real engine, but forwards close only once the count reaches zero, so each create needs
 * exactly one matching close.
 */
package kd.sdk.kingscript.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * <li>在支持共享脚本有的情况下, 一般引擎创建: KingScriptEngine engine = KingScriptEngine.newBuilder().build();</li>
 * <li>如果不能支持共享脚本有, 且需调用第三方sdk的脚本时, 引擎创建: KingScriptEngine engine = ThreadSharedEngine.create(() ->
 * KingScriptEngine.newBuilder().build());<br>
 * 引擎的close, 必须要求成对出现<br>
 * 如果调用第三方sdk脚本的引擎第一次创建, 则从线程中获取共享引擎(ThreadSharedEngine.create), 则关闭代表真正关闭<br>
 * 如果调用第三方sdk脚本的引擎不是第一次创建, 则从线程中获取共享引擎(ThreadSharedEngine.create), 关闭时只是释放引用计数, 而并非真正关闭(但必须要求有这个close动作)<br>
 * </li>
 */
public final class ThreadSharedEngine {

	public static KingScriptEngine create(Supplier<KingScriptEngine> engineSupplier) {
		KingScriptEngine engine = KingScriptEngine.getCurrent();
		KingScriptEngine proxy;
		if (engine == null) {
			proxy = wrapperAsSharedEngine(engineSupplier);
		} else if (engine instanceof SharedEngine) {
			proxy = engine;
		} else {
			proxy = wrapperAsSharedEngine(() -> engine);
		}
		((SharedEngine) proxy).__incRefCount();
		return proxy;
	}

	private static KingScriptEngine wrapperAsSharedEngine(Supplier<KingScriptEngine> engineSupplier) {
		KingScriptEngine engine = KingScriptEngine.getCurrent();
		// 包装已在运行的引擎时，运行者自身持有一个引用
		AtomicInteger refCounter = new AtomicInteger(engine == null ? 0 : 1);
		if (engine == null) {
			engine = engineSupplier.get();
		}
		KingScriptEngine obj = engine;

		KingScriptEngine ret = (KingScriptEngine) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class<?>[] { KingScriptEngine.class, SharedEngine.class }, (proxy, method, args) -> {
					String name = method.getName();
					switch (name) {
					case "__incRefCount":
						refCounter.incrementAndGet();
						return null;
					case "close":
						int count = refCounter.decrementAndGet();
						if (count > 0) {
							return null;
						}
						refCounter.set(0);
						break;
					case "equals":
						// Equality is identity with the proxy itself and is not delegated to the
						// wrapped engine.
						return args[0] == proxy;
					}
					try {
						return method.invoke(obj, args);
					} catch (InvocationTargetException e) {
						// Rethrows the wrapped engine's own exception instead of the reflection
						// wrapper.
						throw e.getCause();
					}
				});
		obj.unwrap(KingScriptEngineImpl.class).setTopWrapper(ret);
		return ret;
	}

	public static interface SharedEngine {
		void __incRefCount();
	}
}

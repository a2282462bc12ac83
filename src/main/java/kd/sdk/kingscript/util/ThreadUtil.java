/*
 * Runs background tasks on a shared daemon thread pool and adds or removes prefixes on thread
 * names so a thread's work can be recognised. start() puts back a pooled thread's name after each
 * task, and ThreadNameMarker removes its own prefix on close.
 */
package kd.sdk.kingscript.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工具类
 *
 */
public final class ThreadUtil {
	private final static AtomicInteger seq = new AtomicInteger();
	/**
	 * Core size 0 with a SynchronousQueue means no task waits in a queue: each task goes to an
	 * idle thread or starts a new one, without limit, and idle threads end after two minutes.
	 */
	private final static ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 2, TimeUnit.MINUTES,
			new SynchronousQueue<>(), r -> {
				Thread t = new Thread(r);
				// Daemon threads do not keep the JVM running.
				t.setDaemon(true);
				t.setName("KingScript-Common-" + seq.incrementAndGet());
				return t;
			});

	/**
	 * 一个线程名称标志器。它会给线程名称加上前缀，在close方法调用时去掉该前缀，适合用于try-with-resource。
	 */
	public final static class ThreadNameMarker implements AutoCloseable {

		private final String namePrefix;
		private final Thread th;

		private ThreadNameMarker(String namePrefix) {
			this.namePrefix = namePrefix;
			th = Thread.currentThread();
			th.setName(namePrefix + th.getName());
		}

		@Override
		public void close() {
			// The prefix is removed only if the name still starts with it; for thread main and
			// prefix A-, the name becomes A-main and then main again.
			if (th.getName().startsWith(namePrefix)) {
				th.setName(th.getName().substring(namePrefix.length()));
			}
		}

	}


	/**
	 * 在公共线程池中执行任务，结束后恢复线程名称
	 */
	public static void start(Runnable runnable) {
		// execute: 异常交给线程的未捕获异常处理器, 不留在无人读取的Future中
		executor.execute(() -> {
			final Thread th = Thread.currentThread();
			final String name = th.getName();
			try {
				runnable.run();
			} finally {
				// Any rename made by the task, such as markName, is reverted so the pooled thread
				// keeps its KingScript-Common name.
				if (!name.equals(th.getName())) {
					th.setName(name);
				}
			}
		});
	}

	/**
	 * 给当前线程名称加上前缀，不缓存线程原来的名称
	 *
	 * @param namePrefix
	 *            线程名称前缀
	 * @return 线程名称标志器
	 */
	public static ThreadNameMarker markName(String namePrefix) {
		return new ThreadNameMarker(namePrefix);
	}
}

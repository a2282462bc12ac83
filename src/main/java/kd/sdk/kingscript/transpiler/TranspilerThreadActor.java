/*
 * Runs compile tasks on a pooled daemon thread and blocks the caller until the result arrives.
 * When the caller is already running inside an engine, the task runs directly on the caller's
 * thread. Exceptions are unwrapped so that callers see the task's own RuntimeException where there
 * is one.
 */
package kd.sdk.kingscript.transpiler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;

/**
 * 执行编译任务的线程池，调用方同步等待结果
 */
final class TranspilerThreadActor {
	private static final AtomicInteger seq=new AtomicInteger();
	/**
	 * One core thread with no upper limit. The SynchronousQueue hands each task straight to an
	 * idle thread or a new one, and idle extra threads end after 300 seconds (60*5).
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
			60L*5, TimeUnit.SECONDS,
			new SynchronousQueue<>(),
			r->{
				Thread t = new Thread(r);
				t.setDaemon(true);
				t.setPriority(Thread.MAX_PRIORITY);
				t.setName("KingScript-"+TranspilerThreadActor.class.getSimpleName()+'-'+seq.incrementAndGet());
				return t;
			});

	static <T> T invoke(Callable<T> call)
	{
		// 调用方已在引擎中执行脚本时(如import)，在调用方线程编译：GraalJS不允许另一线程同时进入该引擎
		if (KingScriptEngineImpl.getCurrentEngineImpl() != null) {
			try {
				return call.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		Future<T> future = executor.submit(call);
		try {
			// Waits with no timeout.
			return future.get();
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		catch (ExecutionException e) {
			// A runtime cause is rethrown as it is; a checked cause is wrapped in
			// RuntimeException.
			Throwable t = e.getCause();
			if(t!=null) {
				if(t instanceof RuntimeException){
					throw (RuntimeException)t;
				}
				throw new RuntimeException(t);
			}
			throw new RuntimeException(e);
		}
	}
}

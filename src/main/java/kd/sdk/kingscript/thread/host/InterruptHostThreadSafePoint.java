/*
 * Lets host code stop script work in two ways. safepoint turns a pending thread interrupt, or an
 * interrupted or cancelled polyglot context, into AbortException. execute runs a task on a one-off
 * thread with a time limit.
 */
package kd.sdk.kingscript.thread.host;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.sdk.kingscript.exception.AbortException;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;

/**
 *脚本线程安全点
 */
public class InterruptHostThreadSafePoint {

    /**
     * 导致线程abort的线程安全点，脚本执行至此为安全点
     * <p>
     * 当前线程已被interrupt时，调用此方法将终止当前线程的运行
     * <p>
     */
    public static void safepoint(){
        //当前线程中断，后续不再执行
        if(Thread.interrupted()){
            // Thread.interrupted() also clears the flag, so each interrupt raises the abort once.
            throw new AbortException();
        }
        Context context = Context.getCurrent();
        try{
            context.safepoint();
        }catch (PolyglotException e){
            // Any other PolyglotException raised at the safepoint is swallowed, and execution goes
            // on.
            if(e.isInterrupted() || e.isCancelled()){
                throw new AbortException(e);
            }
        }
    }

    /**
     * Returns the task's result, or rethrows its failure wrapped in ExecutionException. On timeout
     * it first interrupts the calling thread's current context, if there is one, and then rethrows
     * the TimeoutException.
     */
    public static<T> T execute(Callable<T> task, long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(task);
            return future.get(timeout, unit);
        } catch (TimeoutException e) {
            try {
                Context context = Context.getCurrent();
                if(context != null) {
                    context.interrupt(Duration.ZERO);
                }
            } catch (IllegalStateException ignored) {
                // 当前线程未进入脚本上下文(或正在其中执行), 无法中断, 仍抛出超时
            }
            throw e;
        } finally {
            // 超时后中断仍在执行的任务
            executor.shutdownNow();
        }
    }
}

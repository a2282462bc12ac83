/*
 * Hands off between a thread that blocks in wait(debugId) and the ready request that releases it.
 * wait publishes a fresh lock object in DebugCache under a per-session key, wakes any ready
 * request already waiting for that key, and then blocks on the lock. It stays blocked until the
 * key is gone or the debugger is disabled. interceptRequest finds the lock, waiting up to 10 s if
 * wait has not run yet, removes the key and notifies the lock. notifyIfStillWait wakes a waiter so
 * it checks its condition again.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.cache.DebugCache;
import kd.sdk.kingscript.debug.client.LocalDebugClient;
import kd.sdk.kingscript.debug.client.SteppedTiming;
import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.interceptor.CustomCommandInterceptor;
import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.exception.ScriptException;

public class DebuggerReady extends AbstractMethodInterceptor implements CustomCommandInterceptor {
	public static final String METHOD = "Debugger.ready";

	public static final String REQUEST_MESSAGE = Command.createMethod(METHOD, null).toJSONString();

	/**
	 * One monitor shared by every session; wait notifies it after publishing a lock, and ready
	 * requests sleep on it until the key appears.
	 */
	private static final Object setDebugCacheNotifier = new Object();

	@Override
	public boolean isPseudoMethod() {
		return true;
	}

	@Override
	public String interceptRequest(String debugId, String msg, Command cmd) {

		String key = createLockKey(debugId);
		Object lock = DebugCache.get(key);
		if (lock == null) {
			synchronized (setDebugCacheNotifier) {
				// waiting 10s
				long deadline = System.currentTimeMillis() + 10000;
				// The cache is checked again after each wake-up to cope with spurious or unrelated
				// notifies. The timeout is kept at 1 ms or more because wait(0) would block with
				// no limit.
				while ((lock = DebugCache.get(key)) == null && System.currentTimeMillis() < deadline) {
					try {
						setDebugCacheNotifier.wait(Math.max(1, deadline - System.currentTimeMillis()));
					} catch (InterruptedException e) {
						// Interruption ends the wait early; if the lock is still missing, the
						// request fails below.
						break;
					}
				}
			}
		}

		if (lock == null) {
			throw new ScriptException("Debugger script engine not prepared: " + debugId);
		}

		// The key is removed before notifying, so the woken waiter sees its "key gone" condition
		// as true.
		DebugCache.remove(key);
		synchronized (lock) {
			lock.notifyAll();
		}
		return null;
	}

	public static void wait(String debugId) {
		LocalDebugClient.logKDP("Waiting for Debugger.ready - " + debugId);
		Object lock = new Object();
		String key = createLockKey(debugId);
		// The lock is published before setDebugCacheNotifier is notified, so a ready request that
		// is already waiting finds it on its next check.
		DebugCache.set(key, lock);
		synchronized (setDebugCacheNotifier) {
			setDebugCacheNotifier.notifyAll();
		}
		try {
			// Blocks on the lock for up to the configured timeout in steps of 1000. The callback
			// reports whether the wait may end.
			SteppedTiming.wait(DebugConfig.getDebuggerGoOrDebuggerReadyTimeout(), 1000, lock, () -> {
				boolean waked = false;
				// woken once the lock key is removed or the debugger is disabled
				if (DebugCache.get(key) == null) {
					LocalDebugClient.logKDP("Waked Debugger.ready - " + debugId);
					waked = true;
				}
				if (DebuggerDisable.isDisabled(debugId)) {
					// A disabled debugger also ends the wait. Its key is removed so a later ready
					// request does not find a stale lock.
					DebugCache.remove(key);
					LocalDebugClient.logKDP("Waked Debugger.ready cause debugger disabled - " + debugId);
					waked = true;
				}
				return waked;
			});
		} catch (InterruptedException e) {
			// On interrupt the key is removed and the thread's interrupt flag is set again.
			DebugCache.remove(key);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Does nothing when no waiter has published a lock for the session; otherwise it wakes the
	 * waiter so its callback is evaluated again.
	 */
	static void notifyIfStillWait(String debugId) {
		String key = createLockKey(debugId);
		Object lock = DebugCache.get(key);
		if (lock != null) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	private static String createLockKey(String debugId) {
		// For example, debugId "d1" gives the key "d1.Debugger.ready.lock".
		return debugId + "." + METHOD + ".lock";
	}

	public static String createForApi(long cid) {
		return Command.createAPI(cid, METHOD, null).toJSONString();
	}

}

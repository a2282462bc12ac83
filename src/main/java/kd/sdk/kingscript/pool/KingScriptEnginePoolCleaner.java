/*
 * Daemon thread that wakes every cleanInterval and calls the pool's clean until terminate is
 * called; canClean marks engines idle at least that long. With the default recreateAfterFreeTS of
 * 72720000 ms, the 18030000 ms interval applies.
 */
package kd.sdk.kingscript.pool;

final class KingScriptEnginePoolCleaner extends Thread {

	private static final long interval = 18030000;

	private KingScriptEnginePool pool;
	private final long cleanInterval;
	private volatile boolean terminated = false;
	private Object timer = new Object();

	KingScriptEnginePoolCleaner(KingScriptEnginePool pool) {
		this.pool = pool;
		// 空闲超过recreateAfterFreeTS的引擎也要清理
		this.cleanInterval = Math.min(interval, pool.getRecreateAfterFreeTS());
		this.setName("KingScript-EnginePoolCleaner#" + pool.getName());
		this.setDaemon(true);
	}

	@Override
	public void run() {
		while (!terminated) {
			synchronized(timer) {
				try {
					// terminate notifies timer so this wait ends at once instead of running out
					// the interval.
					timer.wait(cleanInterval);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (!terminated) {
				pool.clean();
			}
		}
	}

	public boolean canClean(KingScriptEngineProxy engine) {
		long ts = (System.currentTimeMillis() - engine.getLastAccessTime());
		return (ts >= cleanInterval);
	}

	public void terminate() {
		this.terminated = true;
		synchronized(timer) {
			timer.notifyAll();
		}
	}

}

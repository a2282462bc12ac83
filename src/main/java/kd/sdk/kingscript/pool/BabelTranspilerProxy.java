/*
 * Wraps one pooled BabelTranspiler: trans delegates until close, and the first close hands the
 * wrapper back to its pool, which reads getTranspiler to rewrap or close the real instance.
 */
package kd.sdk.kingscript.pool;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.transpiler.TransResult;

final class BabelTranspilerProxy implements BabelTranspiler {

	private final BabelTranspiler transpiler;
	private final BabelTranspilerPool transpilerPool;
	private final AtomicBoolean closed = new AtomicBoolean();

	BabelTranspilerProxy(BabelTranspiler transpiler, BabelTranspilerPool transpilerPool) {
		this.transpiler = transpiler;
		this.transpilerPool = transpilerPool;
	}

	@Override
	public TransResult trans(KingScriptEngine executeEngine, String ts, boolean debugMode, boolean mappingSource) {
		checkClosed();
		return transpiler.trans(executeEngine, ts, debugMode, mappingSource);
	}

	@Override
	public void close() {
		// compareAndSet lets only the first of repeated or concurrent close calls release, so the
		// transpiler is not returned twice.
		if (closed.compareAndSet(false, true)) {
			transpilerPool.release(this);
		}
	}

	private void checkClosed() {
		if (closed.get()) {
			throw new ScriptException("Transpiler has closed.");
		}
	}

	BabelTranspiler getTranspiler() {
		return transpiler;
	}

}

/*
 * Keeps reusable BabelTranspiler instances cloned from one prototype and lends them out wrapped in
 * BabelTranspilerProxy objects, whose close() calls release. A released transpiler goes to the
 * head of freeList and is remembered in thLastFree. The next acquire reuses that one if it is
 * still free, otherwise takes the head, otherwise creates a new one, with no size limit. destroy
 * closes every pooled transpiler and then the prototype.
 */
package kd.sdk.kingscript.pool;

import java.util.LinkedList;

import kd.sdk.kingscript.thread.local.MockThreadLocal;
import kd.sdk.kingscript.transpiler.BabelTranspiler;

final class BabelTranspilerPool {

	private final BabelTranspiler protoTranspiler;
	private final LinkedList<BabelTranspilerProxy> freeList;
	private final LinkedList<BabelTranspilerProxy> usingList;
	private final MockThreadLocal<BabelTranspilerProxy> thLastFree;

	BabelTranspilerPool(BabelTranspiler protoTranspiler) {
		freeList = new LinkedList<>();
		usingList = new LinkedList<>();
		thLastFree = new MockThreadLocal<>();
		this.protoTranspiler = protoTranspiler;
	}

	BabelTranspiler acquire() {
		BabelTranspilerProxy transpiler = thLastFree.get();
		synchronized(freeList) {
			if (transpiler != null && freeList.contains(transpiler)) {
				thLastFree.remove();
				freeList.remove(transpiler);
			} else if (freeList.isEmpty()) {
				transpiler = new BabelTranspilerProxy(BabelTranspiler.create(protoTranspiler), this);
			} else {
				transpiler = freeList.removeFirst();
			}
		}
		synchronized(usingList) {
			usingList.add(transpiler);
		}
		return transpiler;
	}

	void release(BabelTranspilerProxy transpiler) {
		synchronized(usingList) {
			usingList.remove(transpiler);
		}
		synchronized(freeList) {
			// A proxy stays closed once released, so the real transpiler is rewrapped in a fresh
			// proxy before it can be lent again.
			transpiler = new BabelTranspilerProxy(transpiler.getTranspiler(), this);
			freeList.addFirst(transpiler);
			thLastFree.set(transpiler);
		}
	}

	void destroy() {
		thLastFree.remove();
		synchronized(freeList) {
			for (BabelTranspilerProxy transpiler : freeList) {
				transpiler.getTranspiler().close();
			}
			freeList.clear();
		}
		synchronized(usingList) {
			for (BabelTranspilerProxy transpiler : usingList) {
				transpiler.getTranspiler().close();
			}
			usingList.clear();
		}
		protoTranspiler.close();
		thLastFree.clearAll();
	}

}

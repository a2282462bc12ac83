/*
 * Holds entries in a concurrent map, each stamped with its last set time and its timeout in
 * milliseconds, and drops them once expired. Expiry happens in two ways: lazily when get finds a
 * stale entry, and eagerly in a daemon sweeper thread that the constructor starts. Every method
 * that touches entries locks the closed flag object, and the sweeper waits on that same monitor.
 * set and close wake the sweeper through that monitor. Each removal reports the key, value and
 * cause to the listener, on the calling thread and while the lock is held.
 */
package kd.sdk.kingscript.debug.cache.expiring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 定长缓存，时间到期后自动移除
 */
final class LocalExpiringCache<K, V> implements ExpiringCache<K, V> {

    /**
     * Shared by all instances; it only numbers the sweeper threads, so each cache's thread gets a
     * distinct name such as "-1", "-2".
     */
    private final static AtomicInteger timeoutThreadSeq = new AtomicInteger();

    /**
     * Stored in milliseconds; besides being the timeout that set(key, value) uses, it is also the
     * longest time the sweeper waits between passes.
     */
    private final long defaultTimeout;
    private final Map<K, Value<V>> map = new ConcurrentHashMap<>();
    /**
     * Serves as the close flag and also as the single monitor for locking and for the sweeper's
     * wait/notify, so both roles must keep using this object.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Called synchronously from whichever thread performs the removal, including the sweeper
     * thread.
     */
    private RemovalListener listener = null;

    public LocalExpiringCache(long defaultTimeout, TimeUnit timeUnit) {
        // Must be assigned before startCheckTimeout, because the sweeper thread reads it for its
        // first wait.
        this.defaultTimeout = milliseconds(defaultTimeout, timeUnit);
        startCheckTimeout();
    }

    private long milliseconds(long timeout, TimeUnit timeUnit) {
        // Example: 2 with SECONDS gives 2000, while a value already in MILLISECONDS passes through
        // unchanged.
        return timeUnit != TimeUnit.MILLISECONDS ? TimeUnit.MILLISECONDS.convert(timeout, timeUnit) : timeout;
    }

    private boolean isTimeout(Value value) {
        // An entry counts as expired only strictly after its deadline: with lastSet 1000 and
        // timeout 500 it is still live at 1500 and expired at 1501.
        return (value.lastSet + value.timeout) < System.currentTimeMillis();
    }

    @Override
    public V get(K key) {
        // The monitor is reentrant, so doRemove can lock it again from here.
        synchronized (closed) {
            Value<V> v = map.get(key);
            if (v != null) {
                if (isTimeout(v)) {
                    // Lazy expiry: the stale entry is removed and reported as EXPIRED, and the
                    // caller sees null as if the key were absent.
                    doRemove(key, RemovalCause.EXPIRED);
                    return null;
                }
                return v.value;
            }
            return null;
        }
    }

    @Override
    public void set(K key, V value) {
        set(key, value, defaultTimeout, TimeUnit.MILLISECONDS);
    }


    @Override
    public void set(K key, V value, long timeout, TimeUnit timeUnit) {
        synchronized (closed) {
            if (closed.get()) {
                throw new IllegalStateException(this + " has closed");
            }
            // Reading through get means an expired predecessor is first removed as EXPIRED and
            // yields null, so it is never also reported as REPLACED.
            V oldValue = get(key);
            map.put(key, new Value<>(value, System.currentTimeMillis(), milliseconds(timeout, timeUnit)));
            // Compares by identity: setting the same instance again fires no event, and a missing
            // old value fires none either.
            if (oldValue != null && oldValue != value) {
                fireRemoved(key, oldValue, RemovalCause.REPLACED);
            }
            // Wakes the sweeper so it recomputes its wait, since the new entry may expire before
            // the current wait ends.
            closed.notifyAll();
        }
    }

    @Override
    public void setTimeout(K key, long duration, TimeUnit timeUnit) {
        synchronized (closed) {
            Value<V> v = map.get(key);
            if (v != null) {
                // Restarts the countdown from now; the sweeper is not woken, so it picks up the
                // new deadline at its next pass, while get still checks expiry on access.
                v.lastSet = System.currentTimeMillis();
                v.timeout = milliseconds(duration, timeUnit);
            }
        }
    }

    @Override
    public V remove(K key) {
        // Does not check expiry, so a stale entry the sweeper has not reached yet is still
        // returned, with cause EXPLICIT.
        return doRemove(key, RemovalCause.EXPLICIT);
    }

    @Override
    public void clear() {
        synchronized (closed) {
            // Iterates over a copy of the keys, so each removal does not disturb the loop.
            for (K key : new HashSet<>(map.keySet())) {
                doRemove(key, RemovalCause.EXPLICIT);
            }
        }
    }

    @Override
    public int size() {
        synchronized (closed) {
            // Counts stale entries that have not yet been removed, as containsKey also does.
            return map.size();
        }
    }

    @Override
    public boolean containsKey(K key) {
        synchronized (closed) {
            return map.containsKey(key);
        }
    }


    private V doRemove(K key, RemovalCause removalCause) {
        // Takes the lock itself, because remove calls this method without holding it.
        synchronized (closed) {
            Value<V> value = map.remove(key);
            if (value != null) {
                fireRemoved(key, value.value, removalCause);
                return value.value;
            }
            return null;
        }
    }

    @Override
    public Set<K> keySet() {
        // Returns the map's live key view, read without the lock.
        return map.keySet();
    }

    @Override
    public void refresh(K key) {
        get(key);
    }

    @Override
    public void refreshAll() {
        // Iterates over a snapshot; each get removes its key if it has expired.
        for (K key : new ArrayList<>(map.keySet())) {
            get(key);
        }
    }

    private void startCheckTimeout() {
        Thread th = new Thread(() -> {
            // The loop holds the monitor at all times except inside wait, which releases it so
            // other callers can proceed.
            synchronized (closed) {
                while (!closed.get()) {
                    // Starts at the default timeout and shrinks to the time left on the entry that
                    // expires soonest.
                    long wait = defaultTimeout;
                    if (!map.isEmpty()) {
                        for (K key : new ArrayList<>(map.keySet())) {
                            Value<V> value = map.get(key);
                            if (value != null) {
                                if (isTimeout(value)) {
                                    doRemove(key, RemovalCause.EXPIRED);
                                    continue;
                                }
                                // 等到最早到期的条目到期
                                long remain = value.lastSet + value.timeout - System.currentTimeMillis() + 1;
                                // Example: with lastSet 1000, timeout 500 and now 1200, remain is
                                // 301, so the thread wakes at 1501, the first moment isTimeout
                                // returns true.
                                if (remain < wait) {
                                    wait = remain;
                                }
                            }
                        }
                    }
                    // Checked again after the sweep, because listener callbacks run on this thread
                    // and can close the cache.
                    if (closed.get()) {
                        break;
                    }
                    try {
                        // Returns when the wait times out or when set or close calls notifyAll.
                        closed.wait(wait);
                    } catch (InterruptedException e) {
                        // An interrupt ends the sweeper thread for good.
                        break;
                    }
                }
            }
        });
        // Being a daemon, the sweeper thread does not keep the JVM alive.
        th.setDaemon(true);
        th.setName("KingScript-Debug-" + getClass().getSimpleName() + "-" + timeoutThreadSeq.incrementAndGet());
        th.start();
    }

    @Override
    public ExpiringCache<K, V> setRemovalListener(RemovalListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void close() {
        synchronized (closed) {
            // The compare-and-set makes close run only once; later calls do nothing.
            if (closed.compareAndSet(false, true)) {
                // Reports every remaining entry to the listener as EXPLICIT.
                clear();
                // Wakes the sweeper so it sees the flag and exits.
                closed.notifyAll();
            }
        }
    }

    private void fireRemoved(K key, V value, RemovalCause removalCause) {
        if (listener != null) {
            listener.onRemoval(key, value, removalCause);
        }
    }

    /**
     * value never changes, while lastSet and timeout are rewritten by setTimeout under the
     * monitor.
     */
    private static class Value<V> {
        final V value;
        long lastSet;
        long timeout;

        private Value(V value, long lastSet, long timeout) {
            this.value = value;
            this.lastSet = lastSet;
            this.timeout = timeout;
        }
    }
}

/*
 * Supplies the account id, session id, user name, instance address and a named, time-limited lock
 * for the running environment. get() returns the instance held by a LazySetHolder built from the
 * property name constant, with a new Local given as the default. Local treats the JVM as a single
 * account and session. Its session id is a random UUID fixed for the life of the instance, and its
 * locks are entries in a map from key to expiry time.
 */
package kd.sdk.kingscript.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.sdk.kingscript.debug.dlock.DLocker;

/**
 * 账套、会话等运行环境信息的提供者，可通过系统属性kingscript.accountProvider替换
 */
public interface AccountProvider {

    @ConfigurableItem(desc = "账套信息提供者")
    String CONFIG_ACCOUNT_PROVIDER = "kingscript.accountProvider";

    static AccountProvider get() {
        return Holder.HOLDER.get();
    }

    /**
     * @return 账套id，不为null
     */
    String getAccountId();

    String getSessionId();

    String getUserName();

    String getInstanceIp();

    /**
     * 加锁并保持holdMillis毫秒，close时释放；已被另一持有者锁住且未过期时抛出IllegalStateException
     *
     * @param key        锁的key
     * @param holdMillis 保持时间(毫秒)
     * @return 锁
     */
    DLocker tryLock(String key, long holdMillis);

    /**
     * 本地实现：本JVM为一个账套、一个会话
     */
    class Local implements AccountProvider {

        private final String sessionId = UUID.randomUUID().toString();
        /**
         * Maps each lock key to its expiry in epoch milliseconds. An entry whose expiry is earlier
         * than the current time counts as free, and the next tryLock for that key replaces it.
         */
        private final ConcurrentMap<String, Long> locks = new ConcurrentHashMap<>();

        @Override
        public String getAccountId() {
            return System.getProperty("kingscript.accountId", "local");
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public String getUserName() {
            return System.getProperty("user.name");
        }

        @Override
        public String getInstanceIp() {
            try {
                return InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                // Used when the local host name cannot be resolved, so the method still returns an
                // address instead of throwing.
                return InetAddress.getLoopbackAddress().getHostAddress();
            }
        }

        @Override
        public DLocker tryLock(String key, long holdMillis) {
            long now = System.currentTimeMillis();
            // Boxed once, so the merge result below can be compared by reference with this exact
            // object.
            Long expireAt = now + holdMillis;
            // 按引用比较：合并后的值是本次放入的才算加锁成功
            if (locks.merge(key, expireAt, (held, mine) -> held < now ? mine : held) != expireAt) {
                // Example: the key is held until 1000 and this call comes at 900 with holdMillis
                // 50. The merge keeps 1000, which is not this call's object, so this throws. At
                // 1100 instead, 1000 < 1100 and the merge stores this call's expiry. At exactly
                // 1000 the key is still held.
                throw new IllegalStateException("Lock is held: " + key);
            }
            // Closing removes the entry only while the key still maps to a value equal to this
            // call's expiry, so a newer holder that took over an expired lock keeps its entry.
            return () -> locks.remove(key, expireAt);
        }
    }

    final class Holder {
        static final LazySetHolder<AccountProvider> HOLDER = new LazySetHolder<>(CONFIG_ACCOUNT_PROVIDER, new Local());

        private Holder() {
        }
    }

}

/*
 * Keeps a stack of ignore scopes for each thread. Each setup pushes a scope that remembers the
 * previous one, and close restores that scope or clears the thread-local when none is left.
 */
package kd.sdk.kingscript.security;

/**
 * 忽略安全检查。
 * <pre>
 * <code>
 * try (IgnoreSecurityCheck ignore = IgnoreSecurityCheck.setup()) {
 *     // 以下代码忽略安全检查
 * }
 * </code>
 * </pre>
 */
public final class IgnoreSecurityCheck implements AutoCloseable {

    public static IgnoreSecurityCheck setup() {
        return new IgnoreSecurityCheck();
    }

    public static boolean isIgnoreSecurityCheck() {
        return th.get() != null;
    }

    private static final ThreadLocal<IgnoreSecurityCheck> th = new ThreadLocal<>();

    private IgnoreSecurityCheck parent;

    private IgnoreSecurityCheck() {
        parent = th.get();
        th.set(this);
    }

    @Override
    public void close() {
        // Scopes must be closed on the thread that created them, in reverse order. Closing an
        // outer scope first leaves checks ignored even after every scope is closed.
        if (parent != null) {
            th.set(parent);
        } else {
            th.remove();
        }
    }
}

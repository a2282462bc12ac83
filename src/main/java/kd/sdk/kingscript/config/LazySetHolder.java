/*
 * Supplies one implementation per holder, chosen on the first get(). If a system property names a
 * class, that class is created through its no-arg constructor; otherwise the given default is
 * used. Later calls return the same object.
 */
package kd.sdk.kingscript.config;

import kd.sdk.kingscript.exception.ScriptException;

/**
 * 延迟设置的实现持有者：首次获取时实例化系统属性configKey指定的类(无参构造)，未配置时使用默认值
 *
 * @param <T> 实现类型
 */
public final class LazySetHolder<T> {

    private final String configKey;
    private final T defaultValue;
    /**
     * Volatile so that the check outside the lock sees the value, which is written before this
     * flag is set to true.
     */
    private volatile boolean initialized;
    private T value;

    public LazySetHolder(String configKey, T defaultValue) {
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    String className = System.getProperty(configKey);
                    // A blank or whitespace-only property counts as unset and falls back to the
                    // default.
                    if (className == null || className.trim().isEmpty()) {
                        value = defaultValue;
                    } else {
                        try {
                            value = (T) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                        } catch (ReflectiveOperationException e) {
                            // initialized stays false on this path, so the next get() reads the
                            // property and tries again.
                            throw new ScriptException("Create " + configKey + " instance failed: " + className, e);
                        }
                    }
                    initialized = true;
                }
            }
        }
        return value;
    }

}

/*
 * Holds the inspector debug settings as a mutable bean: debugging is off by default and the port
 * starts at -1.
 */
package kd.sdk.kingscript.debug;

/**
 * 调试选项
 */
public class DebugOptions {

    /**
     * 是否启用调试(inspector)
     */
    private boolean enabled;

    /**
     * 调试端口，小于0时使用任意空闲端口
     */
    private int port = -1;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}

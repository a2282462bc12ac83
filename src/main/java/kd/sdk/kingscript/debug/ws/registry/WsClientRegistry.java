package kd.sdk.kingscript.debug.ws.registry;

/**
 * Maps a debugId to its WebSocket URL and ip. Storage is the configurable WsClientRegistryStore.
 */
public interface WsClientRegistry {

    /**
     * Always returns the same single instance.
     */
    static WsClientRegistry get() {
        return WsClientRegistryImpl.INSTANCE;
    }

    /**
     * 注册
     * @param debugId
     * @param wsUrl
     */
    void register(String debugId, String wsUrl, String ip);

    /**
     * 查询wsUrl
     * @param debugId
     * @return 可能为null
     */
    String getWsUrl(String debugId);

    /**
     * 查询ip
     * @param debugId
     * @return 可能为null
     */
    String getIp(String debugId);

    /**
     * 反注册
     * @param debugId
     */
    void unRegister(String debugId);
}

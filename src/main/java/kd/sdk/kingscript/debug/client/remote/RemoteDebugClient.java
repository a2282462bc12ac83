/*
 * Forwards debug requests to the node whose ip is registered for a debug id. inspect and
 * requestSync log the call, then hand the method name, debug id and message to a microservice
 * dispatcher method found by reflection. That dispatcher runs RemoteDebugClientInvoker.requestSync
 * on the target node. The reflected Method is cached in a static field on first use. The other
 * DebugClient accessors throw UnsupportedOperationException.
 */
package kd.sdk.kingscript.debug.client.remote;

import java.lang.reflect.Method;

import kd.sdk.kingscript.debug.client.DebugClient;
import kd.sdk.kingscript.debug.client.inspect.domain.Debugger;
import kd.sdk.kingscript.debug.ws.protocol.PushMessageHandler;
import kd.sdk.kingscript.debug.ws.registry.WsClientRegistry;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Loggable;

/**
 * 代理远程节点的DebugClient对象
 * <p>
 * <pre>
 * 实现原理：根据ip定位远程节点，并通过{@link RemoteDebugClientInvoker}调用远程的{@link LocalDebugClient}对象
 * </pre>
 * 参考资料来源：
 * <pre>
 *     微服务框架：
 *     EndPointDispatchServiceHelper.invoke(ip, className, methodName, methodParameters)
 * </pre>
 */
public final class RemoteDebugClient implements DebugClient, Loggable {
    private static final String
            /** 调用目标类 */
            invokeTargetClassName = RemoteDebugClientInvoker.class.getName(),
            /** 微服务调用处理类 */
            endPointClassName = "kd.bos.mservice.endpoint.EndPointDispatchServiceHelper";
    /** 远程调用方法 */
    private static Method endPointInvokeMethod;

    private final String debugId;
    /**
     * 客户端ip
     * <p>
     * 默认从{@link WsClientRegistry}中根据debugId获取客户端ip，
     * 所有远程请求将发送到该ip对应的节点
     */
    private final String ip;

    public RemoteDebugClient(String debugId) {
        // The ip is looked up once here, so a later change in the registry does not redirect an
        // existing instance.
        this(debugId, WsClientRegistry.get().getIp(debugId));
    }

    public RemoteDebugClient(String debugId, String ip) {
        this.debugId = debugId;
        this.ip = ip;
    }

    @Override
    public void inspect(String msg) {
        // The response string from the remote node is dropped here; callers that need it use
        // requestSync.
        this.requestSync(msg);
    }

    public String requestSync(String msg) {
        logger.info("[" + debugId + "] Invoke remote(" + ip + ") " +
                RemoteDebugClientInvoker.METHOD + ": " + msg);
        // The varargs become the methodParameters array, so the remote side receives (debugId,
        // msg), matching RemoteDebugClientInvoker.requestSync(String, String).
        return this.invoke(RemoteDebugClientInvoker.METHOD, debugId, msg);
    }

    @Override
    public PushMessageHandler getPushMessageHandler() {
        // RemoteDebugClient处理器不允许直接获取本地DebugClient处理器(所处服务器不一定是本节点)
        throw new UnsupportedOperationException("Can't call getPushMessageHandler here!");
    }

    @Override
    public Debugger getDebugger() {
        throw new UnsupportedOperationException("Can't call getDebugger here!");
    }

    @Override
    public kd.sdk.kingscript.debug.client.inspect.domain.Runtime getRuntime() {
        throw new UnsupportedOperationException("Can't call getRuntime here!");
    }

    /**
     * 代理调用远程节点
     *
     * @see kd.sdk.kingscript.debug.client.remote.RemoteDebugClient#endPointClassName
     */
    private <T> T invoke(String method, Object... args) {
        try {
            if (endPointInvokeMethod == null) {
                // 通过反射查找微服务调用方法
                Class<?> endPointDispatchServiceHelper = Class.forName(endPointClassName);
                // The first declared method named invoke is taken whatever its parameter list; the
                // call below passes four arguments.
                for (Method m : endPointDispatchServiceHelper.getDeclaredMethods()) {
                    if (m.getName().equals("invoke")) {
                        endPointInvokeMethod = m;
                        break;
                    }
                }
                // Thrown inside the try, so it also goes through ScriptException.asRuntime below.
                if (endPointInvokeMethod == null) {
                    throw new ScriptException(endPointClassName + ".invoke not found");
                }
            }

            // (ip, className, methodName, methodParameters)
            return (T) endPointInvokeMethod.invoke(null, this.ip, invokeTargetClassName, method, args);
        } catch (Throwable e) {
            // Every Throwable, reflection errors included, is rethrown through
            // ScriptException.asRuntime, so callers see no checked exception.
            throw ScriptException.asRuntime(e);
        }
    }
}

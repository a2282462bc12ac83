/*
 * Stand-in for the host platform's micro-service RPC kd.bos.mservice.endpoint.EndPointDispatchServiceHelper (Kingdee
 * code, not served by any registry), which RemoteDebugClient calls by reflection to reach the node that holds a debug
 * engine. This machine is the only node: the call runs the named static method in this JVM.
 */
package kd.bos.mservice.endpoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class EndPointDispatchServiceHelper {

    private EndPointDispatchServiceHelper() {
    }

    /**
     * @param ip               the node to call
     * @param className        the class whose static method is called
     * @param methodName       the method
     * @param methodParameters its arguments
     * @return what the method returns
     */
    public static Object invoke(String ip, String className, String methodName, Object... methodParameters) throws Throwable {
        for (Method method : Class.forName(className).getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == methodParameters.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, methodParameters);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }
}

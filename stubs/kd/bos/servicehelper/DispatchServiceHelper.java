package kd.bos.servicehelper;

import java.lang.reflect.Method;

/**
 * Stand-in for the platform's service dispatch: asks kd.&lt;cloud&gt;.&lt;app&gt;.service.ServiceFactory for
 * the service by name and calls its public method of that name and number of parameters.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Object service = Class.forName("kd." + cloudId + "." + appId + ".service.ServiceFactory")
                    .getMethod("getService", String.class).invoke(null, serviceName);
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new NoSuchMethodException(serviceName + "." + methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Forwards a service name, method name and arguments through the platform dispatch to the ssc
 * cloud's task app and returns its answer unchanged.
 */
package kd.ssc.hstc.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 共享服务云微服务调用
 */
public class SSCServiceHelper {

    public static Object invokeSSCTaskService(String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService("ssc", "task", serviceName, methodName, params);
    }
}

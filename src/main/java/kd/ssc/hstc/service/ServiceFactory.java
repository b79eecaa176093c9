package kd.ssc.hstc.service;

import java.util.HashMap;
import java.util.Map;

/**
 * The services of this app by interface name; the platform's dispatch asks here for them.
 */
public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("ITaskService", new TaskServiceImpl());
        SERVICES.put("ISSCTaskSyncDataService", new SSCTaskSyncDataServiceImpl());
        SERVICES.put("IHSTCBizTaskEntityService", new HSTCBizTaskEntityServiceImpl());
    }

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}

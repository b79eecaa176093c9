package kd.ssc.task.service;

/**
 * Stand-in for the remote SSC task app's service registry, reached through the platform's dispatch.
 */
public class ServiceFactory {

    private static final TaskServiceImpl TASK_SERVICE = new TaskServiceImpl();

    public static Object getService(String serviceName) {
        return "ITaskService".equals(serviceName) ? TASK_SERVICE : null;
    }
}

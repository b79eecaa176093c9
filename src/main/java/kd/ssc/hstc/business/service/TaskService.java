package kd.ssc.hstc.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 共享任务查询
 */
public class TaskService {

    private static final TaskService INSTANCE = new TaskService();

    public static TaskService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryTask(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load("task_task", selectFields, filters);
    }

    /**
     * The bill id of a task in process (task_task) or, when processingTask is not true, of a task in
     * history (task_taskhistory); null when there is no such task.
     */
    public String queryRealBillId(Long taskId, Boolean processingTask) {
        String entityName = Boolean.TRUE.equals(processingTask) ? "task_task" : "task_taskhistory";
        DynamicObject[] tasks = BusinessDataServiceHelper.load(entityName, "billid", new QFilter[]{new QFilter("id", "=", taskId)});
        return tasks.length == 0 ? null : tasks[0].getString("billid");
    }
}

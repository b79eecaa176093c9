package kd.ssc.task.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Stand-in for the remote SSC task app's ITaskService, working on the task_task rows of the
 * platform's in-memory store; terminated tasks move to task_taskhistory. A list entry without an
 * operator is refused and nothing is changed.
 */
public class TaskServiceImpl {

    private static final String[] TASK_FIELDS = {"id", "billid", "entitynumber", "personid", "pooltype", "pendingopinion", "pendingopinions"};

    public Map<String, Object> taskQueryByBillId(Map<String, Object> paramMap) {
        List<Map<String, Object>> billTaskMapList = new ArrayList<>();
        for (Map<String, Object> bill : (List<Map<String, Object>>) paramMap.get("list")) {
            DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task", "id,personid,pooltype", new QFilter[]{
                    new QFilter("entitynumber", "=", bill.get("entityNumber")), new QFilter("billid", "=", bill.get("billId"))});
            if (tasks.length > 0) {
                List<Map<String, Object>> taskList = new ArrayList<>();
                for (DynamicObject task : tasks) {
                    Map<String, Object> taskMap = new HashMap<>();
                    taskMap.put("taskId", task.getLong("id"));
                    taskMap.put("personId", task.getLong("personid"));
                    taskMap.put("poolType", task.getString("pooltype"));
                    taskList.add(taskMap);
                }
                Map<String, Object> billTaskMap = new HashMap<>(bill);
                billTaskMap.put("taskList", taskList);
                billTaskMapList.add(billTaskMap);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("billTaskMapList", billTaskMapList);
        Map<String, Object> result = success();
        result.put("data", data);
        return result;
    }

    public Map<String, Object> taskDeleteByTaskId(Map<String, Object> paramMap) {
        if (withoutOperator(paramMap, "currentPersonId")) {
            return failure();
        }
        DeleteServiceHelper.delete("task_task", new QFilter[]{new QFilter("id", "in", taskIds(paramMap))});
        return success();
    }

    public Map<String, Object> taskApproveByTerminate(Map<String, Object> paramMap) {
        if (withoutOperator(paramMap, "operatorId")) {
            return failure();
        }
        QFilter[] filters = {new QFilter("id", "in", taskIds(paramMap))};
        for (DynamicObject task : BusinessDataServiceHelper.load("task_task", "*", filters)) {
            DynamicObject history = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
            for (String field : TASK_FIELDS) {
                history.set(field, task.get(field));
            }
            SaveServiceHelper.save(new DynamicObject[]{history});
        }
        DeleteServiceHelper.delete("task_task", filters);
        return success();
    }

    private static List<Object> taskIds(Map<String, Object> paramMap) {
        return ((List<Map<String, Object>>) paramMap.get("list")).stream().map(task -> task.get("taskId")).collect(Collectors.toList());
    }

    private static boolean withoutOperator(Map<String, Object> paramMap, String operatorKey) {
        return ((List<Map<String, Object>>) paramMap.get("list")).stream().anyMatch(task -> !(task.get(operatorKey) instanceof Long operator) || operator == 0L);
    }

    private static Map<String, Object> failure() {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("msg", "operator is required");
        return result;
    }

    private static Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}

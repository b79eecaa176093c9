package kd.ssc.hstc.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Does the platform's part: puts a little data into the store and calls the six jobs of this app
 * through the platform's dispatch, printing each answer.
 */
public class Example {

    public static final long AUTO_PEND_OPINION_ID = 1950795026489448448L;

    public static void main(String[] args) {
        loadData();
        call("IHSTCBizTaskEntityService", "queryBizTaskEntity", "hrpi_bill");
        call("IHSTCBizTaskEntityService", "saveBizTaskEntity", "hrext_task", "hrext_taskhis");
        call("ITaskService", "verifyBeforeCancelPend", List.of(102L, 103L), new HashMap<>());
        call("ITaskService", "queryTaskRealBillId", 103L, true);
        call("ISSCTaskSyncDataService", "syncData", new HashMap<>(Map.of("taskEntityNumber", "task_task",
                "dataChangeType", "insert", "idList", List.of(101L, "102"), "sendToService", "1")));
        System.out.println("  hrpi_task now holds ids " + Arrays.stream(BusinessDataServiceHelper.load("hrpi_task", "id", null))
                .map(task -> task.get("id")).toList());
        call("ITaskService", "terminateOrDeleteTask", "hrpi_bill", Map.of(1001L, Map.of(), 1002L, Map.of()), Map.of("operatorId", 99L));
        call("ITaskService", "queryTaskRealBillId", 102L, false);
        // A mistake that the service checks: no change type and no ids.
        call("ISSCTaskSyncDataService", "syncData", new HashMap<>(Map.of("taskEntityNumber", "task_task")));
    }

    private static void call(String service, String method, Object... params) {
        System.out.println(service + "." + method + " -> "
                + DispatchServiceHelper.invokeBizService("ssc", "hstc", service, method, params));
    }

    /**
     * Apps and entities of a default HR app "hrpi" (route "hr", registered) and of its extension
     * "hrext" (route "hrext", not registered), and three tasks of hrpi_bill.
     */
    public static void loadData() {
        row("bos_devportal_bizapp", "id", "app_hrpi", "number", "hrpi", "bizcloud", "HR");
        row("bos_devportal_bizapp", "id", "app_hrext", "number", "hrext", "bizcloud", "HR", "masterid", "app_hrpi");
        row("bos_entityobject", "number", "hrpi_bill", "dbroute", "hr", "bizappnumber", "hrpi");
        row("bos_entityobject", "number", "hrpi_task", "dbroute", "hr", "bizappnumber", "hrpi", "inheritpath", "47IEG6E1M0HI");
        row("bos_entityobject", "number", "hrpi_taskhis", "dbroute", "hr", "bizappnumber", "hrpi", "inheritpath", "47ITBG15VOWO");
        row("bos_entityobject", "number", "hrext_task", "dbroute", "hrext", "bizappnumber", "hrext", "inheritpath", "47IEG6E1M0HI");
        row("bos_entityobject", "number", "hrext_taskhis", "dbroute", "hrext", "bizappnumber", "hrext", "inheritpath", "47ITBG15VOWO");
        row("hstc_biztaskentity", "number", "hrpi", "dbroute", "hr", "taskentity", "hrpi_task", "taskhistoryentity", "hrpi_taskhis");
        row("task_task", "id", 101L, "billid", 1001L, "entitynumber", "hrpi_bill", "personid", 11L, "pooltype", "0");
        row("task_task", "id", 102L, "billid", 1002L, "entitynumber", "hrpi_bill", "personid", 12L, "pooltype", "1",
                "pendingopinions", opinions(AUTO_PEND_OPINION_ID));
        row("task_task", "id", 103L, "billid", 1003L, "entitynumber", "hrpi_bill", "personid", 13L, "pooltype", "1",
                "pendingopinions", opinions(7L));
    }

    /**
     * Saves a row of the entity with the given name and value pairs.
     */
    public static DynamicObject row(String entityName, Object... namesAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Pending opinion entries pointing to base data rows of the given ids.
     */
    public static DynamicObjectCollection opinions(Long... baseDataIds) {
        DynamicObjectCollection opinions = new DynamicObjectCollection(List.of());
        for (Long baseDataId : baseDataIds) {
            DynamicObject opinion = new DynamicObject("task_pendingopinions");
            opinion.set("fbasedataid", row("task_pendingopinion", "id", baseDataId));
            opinions.add(opinion);
        }
        return opinions;
    }
}

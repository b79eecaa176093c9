/*
 * Checks the syncData job end to end through the dispatch: a direct run when sendToService is "1",
 * a queued batch otherwise, validation messages, full sync, deletion and failure status. Each
 * answer's data carries batchNumber, which syncStatus uses to read the stored record's status
 * code, "0" waiting, "1" finished or "2" failed. Copies land in hrpi_task or hrpi_taskhis because
 * the example registers those for route hr, where hrpi_bill lives.
 */
package kd.ssc.hstc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.DistributeCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.example.Example;

class SSCTaskSyncDataServiceImplTest extends ServiceTestBase {

    /**
     * Pairs alternating arguments, so syncData("a", 1) sends the map {a=1}.
     */
    private static Map<String, Object> syncData(Object... namesAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return call("ISSCTaskSyncDataService", "syncData", map);
    }

    /**
     * Reads the first record with the answer's batch number; the index throws when no record was
     * saved.
     */
    private static String syncStatus(Map<String, Object> answer) {
        DynamicObject record = BusinessDataServiceHelper.load("hstc_taskdatasyncrecord", "syncstatus",
                new QFilter[]{new QFilter("batchnumber", "=", data(answer).get("batchNumber"))})[0];
        return record.getString("syncstatus");
    }

    @Test
    void syncDataCopiesTheTasksAtOnce() {
        // idList mixes a Long with numeric text, and both tasks 101 and 102 end up copied.
        Map<String, Object> answer = syncData("taskEntityNumber", "task_task", "dataChangeType", "insert",
                "idList", List.of(101L, "102"), "sendToService", "1");

        assertEquals(true, answer.get("success"));
        assertEquals("1", syncStatus(answer));
        assertEquals(List.of(101L, 102L), ids("hrpi_task"));
        DynamicObject copy = BusinessDataServiceHelper.load("hrpi_task", "*", new QFilter[]{new QFilter("id", "=", 102L)})[0];
        // The copy keeps billid, personid, pooltype and the pending opinion entry that points at
        // AUTO_PEND_OPINION_ID.
        assertEquals(List.of("1002", "12", "1", Example.AUTO_PEND_OPINION_ID), List.of(copy.getString("billid"),
                copy.getString("personid"), copy.getString("pooltype"), copy.getDynamicObjectCollection("pendingopinions").get(0).getLong("fbasedataid.id")));
    }

    @Test
    void syncDataAnswersEveryValidationProblemAtOnce() {
        // With no input all three missing-field messages come back joined in one msg, each ending
        // with a full-width semicolon.
        assertEquals("同步任务实体不为空；数据变化类型不为空；数据变化ID集合不为空；", syncData().get("msg"));
        // An unsupported entity and an unsupported change type are both reported; a full sync with
        // no change type or ids passes, even with isFullSync given as text.
        assertEquals("不支持的同步任务实体；不支持的数据变化类型；",
                syncData("taskEntityNumber", "task_bill", "dataChangeType", "upsert", "idList", List.of(1L)).get("msg"));
        assertEquals(true, syncData("taskEntityNumber", "task_task", "isFullSync", "true").get("success"));
    }

    @Test
    void syncDataAtOnceCopiesAllOnFullSyncAndRemovesOnDelete() {
        // Task 104's bill entity has no registration, so the full sync skips it; history row 201
        // goes to hrpi_taskhis.
        Example.row("task_task", "id", 104L, "billid", 1004L, "entitynumber", "unregistered_bill");
        Example.row("task_taskhistory", "id", 201L, "billid", 2001L, "entitynumber", "hrpi_bill");

        syncData("taskEntityNumber", "task_task", "isFullSync", true, "sendToService", "1");
        syncData("taskEntityNumber", "task_taskhistory", "isFullSync", true, "sendToService", "1");
        assertEquals(List.of(101L, 102L, 103L), ids("hrpi_task"));
        assertEquals(List.of(201L), ids("hrpi_taskhis"));

        // Ids given as text and as Long both match, removing 101 and 103 and leaving 102, and the
        // batch still ends as "1".
        Map<String, Object> deleted = syncData("taskEntityNumber", "task_task", "dataChangeType", "delete",
                "idList", List.of("101", 103L), "sendToService", "1");
        assertEquals("1", syncStatus(deleted));
        assertEquals(List.of(102L), ids("hrpi_task"));
    }

    @Test
    void syncDataQueuesTheBatchUnlessSentToTheService() {
        // Without sendToService the batch is only published and cached: queue message and cached
        // value are both the batch number, status stays "0" and nothing is copied.
        Map<String, Object> answer = syncData("taskEntityNumber", "task_task", "dataChangeType", "update", "idList", List.of(101L));

        String batchNumber = String.valueOf(data(answer).get("batchNumber"));
        assertEquals(true, answer.get("success"));
        assertTrue(MessagePublisher.getQueue("ssc", "kd.ssc.hstc.taskdatasync").contains(batchNumber));
        assertEquals(batchNumber, DistributeCache.getCache("hstc_taskdatasync").get(batchNumber));
        assertEquals("0", syncStatus(answer));
        assertEquals(List.of(), ids("hrpi_task"));
    }

    @Test
    void syncDataMarksTheRecordFailedWhenTheDirectSyncFails() {
        // Route broken is registered without a taskentity, so copying task 105 fails; the answer
        // is success false with errCode "500" and the record ends as "2".
        Example.row("bos_entityobject", "number", "broken_bill", "dbroute", "broken", "bizappnumber", "hrpi");
        Example.row("hstc_biztaskentity", "number", "hrpi", "dbroute", "broken", "taskhistoryentity", "hrpi_taskhis");
        Example.row("task_task", "id", 105L, "billid", 1005L, "entitynumber", "broken_bill");

        Map<String, Object> answer = syncData("taskEntityNumber", "task_task", "dataChangeType", "insert",
                "idList", List.of(105L), "sendToService", "1");

        assertEquals(List.of(false, "500"), List.of(answer.get("success"), answer.get("errCode")));
        assertEquals("2", syncStatus(answer));
    }
}

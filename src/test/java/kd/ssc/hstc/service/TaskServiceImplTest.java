/*
 * Exercises the ITaskService methods terminateOrDeleteTask, queryTaskRealBillId and
 * verifyBeforeCancelPend by name through the base class's call helper. Each test checks the
 * returned map or the ids left in task_task and task_taskhistory. The expectations rest on tasks
 * 101 to 103, which exist before each test, plus the rows added here with Example.row.
 * verifyBeforeCancelPend reports success as the strings "true" and "false", while
 * terminateOrDeleteTask uses booleans.
 */
package kd.ssc.hstc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ssc.hstc.example.Example;

class TaskServiceImplTest extends ServiceTestBase {

    @Test
    void terminateOrDeleteTaskDeletesPoolZeroAndTerminatesPoolOne() {
        // Bills 1001 and 1002 go in with an operator id. Afterwards task 101 is gone from both
        // tables and task 102 sits in the history, so one was deleted and the other terminated,
        // while 103 is untouched.
        Map<String, Object> answer = call("ITaskService", "terminateOrDeleteTask", "hrpi_bill",
                Map.of(1001L, Map.of(), 1002L, Map.of()), Map.of("operatorId", 99L));

        assertEquals(true, answer.get("success"));
        assertEquals(List.of(103L), ids("task_task"));
        assertEquals(List.of(102L), ids("task_taskhistory"));
    }

    @Test
    void terminateOrDeleteTaskWithNothingToHandleOrAFailure() {
        // Bill 9999 has no task, which still counts as success with the plain "success" message.
        Map<String, Object> noTasks = call("ITaskService", "terminateOrDeleteTask", "hrpi_bill", Map.of(9999L, Map.of()), Map.of());
        assertEquals(List.of(true, "success"), List.of(noTasks.get("success"), noTasks.get("msg")));

        // Pool type "2" is neither the deleted nor the terminated pool, so task 104 of bill 1004
        // is reported as nothing to handle and stays in task_task.
        Example.row("task_task", "id", 104L, "billid", 1004L, "entitynumber", "hrpi_bill", "pooltype", "2");
        Map<String, Object> noPool = call("ITaskService", "terminateOrDeleteTask", "hrpi_bill", Map.of(1004L, Map.of()), Map.of());
        assertEquals(List.of(true, "That is not task need terminateOrDelete"), List.of(noPool.get("success"), noPool.get("msg")));

        Map<String, Object> failed = call("ITaskService", "terminateOrDeleteTask", "hrpi_bill", Map.of(1001L, Map.of()), null);
        assertEquals(false, failed.get("success"));
        // Without an operatorId both the delete and the terminate step are refused, and their two
        // messages are joined with a semicolon.
        Map<String, Object> refused = call("ITaskService", "terminateOrDeleteTask", "hrpi_bill", Map.of(1001L, Map.of(), 1002L, Map.of()), Map.of());
        assertEquals(List.of(false, "operator is required;operator is required"), List.of(refused.get("success"), refused.get("msg")));
        // The refused and failed calls left task_task as it was: 101 to 103 plus the 104 added
        // above.
        assertEquals(List.of(101L, 102L, 103L, 104L), ids("task_task"));
    }

    @Test
    void queryTaskRealBillIdReadsTheTaskInProcessOrInHistory() {
        Example.row("task_taskhistory", "id", 201L, "billid", 2001L);

        // The flag picks the table, with true reading task_task and false reading
        // task_taskhistory, and the bill id comes back as text.
        assertEquals("1003", data(call("ITaskService", "queryTaskRealBillId", 103L, true)).get("realBillId"));
        assertEquals("2001", data(call("ITaskService", "queryTaskRealBillId", 201L, false)).get("realBillId"));
        // Task 201 exists only in the history, so looking for it among running tasks gives null.
        assertNull(data(call("ITaskService", "queryTaskRealBillId", 201L, true)).get("realBillId"));
    }

    @Test
    void verifyBeforeCancelPendFailsWithTheAutoPendedTasks() {
        Map<String, Object> answer = call("ITaskService", "verifyBeforeCancelPend", List.of(102L, 103L), new HashMap<>());

        // Of the two ids only 102 fails, and success is the string "false", not a boolean.
        assertEquals(List.of("false", List.of(102L)), List.of(answer.get("success"), answer.get("failIds")));
    }

    @Test
    void verifyBeforeCancelPendWithoutTasksForAutoCancelAndWithoutAutoPend() {
        Map<String, Object> notFound = call("ITaskService", "verifyBeforeCancelPend", List.of(998L, 999L), new HashMap<>());
        // Ids with no task are all listed as failures.
        assertEquals(List.of("false", List.of(998L, 999L)), List.of(notFound.get("success"), notFound.get("failIds")));

        // With cancelType autoCancel, task 102, which fails without it, passes.
        assertEquals("true", call("ITaskService", "verifyBeforeCancelPend", List.of(102L), Map.of("cancelType", "autoCancel")).get("success"));
        assertEquals("true", call("ITaskService", "verifyBeforeCancelPend", List.of(101L, 103L), new HashMap<>()).get("success"));
    }
}

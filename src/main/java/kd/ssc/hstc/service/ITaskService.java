/*
 * Contract of the task jobs, each answering a map: terminateOrDeleteTask, queryTaskRealBillId and
 * verifyBeforeCancelPend.
 */
package kd.ssc.hstc.service;

import java.util.Collection;
import java.util.Map;

/**
 * Description: 任务服务接口
 */
public interface ITaskService {

    Map<String, Object> terminateOrDeleteTask(String entityNumber, Map<Long, Map<String, Object>> billIdMap, Map<String, Object> paramMap);

    Map<String, Object> queryTaskRealBillId(Long taskId, Boolean processingTask);

    Map<String, Object> verifyBeforeCancelPend(Collection<Long> taskIds, Map<String, Object> paramMap);
}

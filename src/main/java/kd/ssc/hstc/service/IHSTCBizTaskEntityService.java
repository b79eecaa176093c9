package kd.ssc.hstc.service;

import java.util.Map;

/**
 * Finds or registers the task and task-history entity pair kept for each database route.
 */
public interface IHSTCBizTaskEntityService {

    Map<String, Object> queryBizTaskEntity(String entityNumber);

    Map<String, Object> saveBizTaskEntity(String taskEntityNumber, String taskHisEntityNumber);
}

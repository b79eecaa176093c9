/*
 * Contract for requesting a task-data sync from a parameter map; the answer is a map.
 */
package kd.ssc.hstc.service;

import java.util.Map;

/**
 * Description 待办数据同步服务接口
 */
public interface ISSCTaskSyncDataService {

    Map<String, Object> syncData(Map<String, Object> map);
}

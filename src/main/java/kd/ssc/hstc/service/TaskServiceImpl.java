/*
 * Deletes or terminates the shared tasks linked to source bills, looks up a task's real bill id,
 * and checks tasks before their pending state is cancelled, answering each call with a result map.
 * terminateOrDeleteTask queries the task service for each bill's tasks and sorts them by pool
 * type. It then sends one delete call and one terminate call. It and queryTaskRealBillId run
 * inside MsResponseHelper.callService, so a thrown Exception becomes an error map.
 * verifyBeforeCancelPend reads the tasks' pending opinions directly and answers through
 * genResponseInfo, whose map uses string flags instead of MsResponse.
 */
package kd.ssc.hstc.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.ssc.hstc.business.service.TaskService;
import kd.ssc.hstc.business.servicehelper.SSCServiceHelper;
import kd.ssc.hstc.common.mservice.resp.MsResponse;
import kd.ssc.hstc.service.helper.MsResponseHelper;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * Description: 任务服务接口实现
 */
public class TaskServiceImpl implements ITaskService {

    private static final Log LOGGER = LogFactory.getLog(TaskServiceImpl.class);

    /**
     * 根据单据，终止或者删除关联的共享任务
     */
    @Override
    public Map<String, Object> terminateOrDeleteTask(String entityNumber, Map<Long,Map<String, Object>> billIdMap, Map<String, Object> paramMap) {
        LOGGER.info("------------terminateOrDeleteTask entityNumber:{} ------------", entityNumber);
        // The body runs inside callService, so any Exception is logged and returned as an error
        // map with the exception message instead of being thrown. This includes a cast or null
        // failure on an unexpected response shape.
        return MsResponseHelper.callService(
            () -> {
                Map<String, Object> queryParamMap = new HashMap<>();
                List<Map<String, Object>> queryList = new ArrayList<>();
                // Only the keys of billIdMap are read. Each bill id becomes one query entry paired
                // with the same entityNumber, so two bills give a list of two entries.
                billIdMap.forEach((billId,currentPersonId)->{
                    Map<String, Object> map = new HashMap<>();
                    map.put("entityNumber",entityNumber);
                    map.put("billId",billId);
                    queryList.add(map);
                });
                queryParamMap.put("list",queryList);
                //根据源头单据获取相关共享任务
                Map<String, Object> queryResultMap = (Map<String, Object>) SSCServiceHelper.invokeSSCTaskService("ITaskService","taskQueryByBillId",new Object[]{queryParamMap});
                // getBooleanValOfObject decides success from whatever the task service put under
                // success. On failure its msg is passed back unchanged, and nothing is deleted or
                // terminated.
                if(!ObjectUtils.getBooleanValOfObject(queryResultMap.get("success"))){
                    return MsResponse.error().setMsg(String.valueOf(queryResultMap.get("msg"))).buildMap();
                }

                // data is expected to hold billTaskMapList, one entry per bill with its taskList.
                // An empty list means no task is linked, and the call ends as ok.
                Map<String,Object> data = (Map<String, Object>) queryResultMap.get("data");
                List<Map<String, Object>> billTaskMapList = (List<Map<String, Object>>) data.get("billTaskMapList");
                LOGGER.info("billTaskMapList.size():{}",billTaskMapList.size());
                if(billTaskMapList.isEmpty()){
                    return MsResponse.ok().buildMap();
                }

                //根据任务池类型，划分需要删除和需要终止的任务
                Map<Long,Long> taskIdMap = new HashMap<>();
                List<Long> taskIdsDelete = new ArrayList<>();
                List<Long> taskIdsTerminate = new ArrayList<>();
                // taskIdMap records the handler of every task, whatever its pool type, and the
                // terminate step later looks up each task's own handler here. A task id seen under
                // two bills keeps the last person id and is added to its list twice.
                for(Map<String, Object> billTaskMap : billTaskMapList){
                    List<Map<String, Object>> taskList = (List<Map<String, Object>>) billTaskMap.get("taskList");
                    for(Map<String, Object> task : taskList){
                        Long taskId = ObjectUtils.getLongValOfObject(task.get("taskId"));
                        Long personId = ObjectUtils.getLongValOfObject(task.get("personId"));
                        taskIdMap.put(taskId,personId);
                        // Pool types other than 0 and 1 match neither branch, so such tasks are
                        // neither deleted nor terminated. Example: task 11 with pool 0 and task 12
                        // with pool 1 give taskIdsDelete [11] and taskIdsTerminate [12].
                        String poolType = (String)task.get("poolType");
                        //任务池类型为0的删除
                        if("0".equals(poolType)){
                            taskIdsDelete.add(ObjectUtils.getLongValOfObject(task.get("taskId")));
                        //任务池类型为1的终止
                        }else if("1".equals(poolType)){
                            taskIdsTerminate.add(ObjectUtils.getLongValOfObject(task.get("taskId")));
                        }
                    }
                }

                // Reached when tasks exist but none has pool type 0 or 1. The result is then ok
                // with a note, not an error.
                if(taskIdsDelete.isEmpty() && taskIdsTerminate.isEmpty()){
                    LOGGER.info("That is not task need terminateOrDelete");
                    return MsResponse.ok().setMsg("That is not task need terminateOrDelete").buildMap();
                }

                // One operatorId from paramMap serves both calls. Delete entries carry it as
                // currentPersonId, while terminate entries carry it as operatorId next to the
                // task's own handler.
                Long operatorId = ObjectUtils.getLongValOfObject(paramMap.get("operatorId"));
                // Messages of the delete or terminate calls that failed.
                List<String> failMsgs = new ArrayList<>();
                //删除任务
                if(!taskIdsDelete.isEmpty()){
                    Map<String, Object> deleteParamMap = new HashMap<>();
                    List<Map<String, Object>> deleteList = new ArrayList<>();
                    taskIdsDelete.forEach(taskId -> {
                        Map<String, Object> map = new HashMap<>();
                        map.put("taskId",taskId);
                        map.put("currentPersonId",operatorId);
                        deleteList.add(map);
                    });
                    deleteParamMap.put("list",deleteList);
                    // Delete runs before terminate; a failed delete does not stop the terminate.
                    Map<String, Object> deleteResultMap = (Map<String, Object>) SSCServiceHelper.invokeSSCTaskService("ITaskService","taskDeleteByTaskId",new Object[]{deleteParamMap});
                    LOGGER.info("deleteResultMap:{}",deleteResultMap);
                    // A failed delete keeps its msg in failMsgs, and control still moves on to
                    // termination.
                    if(!ObjectUtils.getBooleanValOfObject(deleteResultMap.get("success"))){
                        failMsgs.add(String.valueOf(deleteResultMap.get("msg")));
                    }
                }

                //终止任务
                if(!taskIdsTerminate.isEmpty()){
                    Map<String, Object> terminateParamMap = new HashMap<>();
                    List<Map<String, Object>> terminateList = new ArrayList<>();
                    // Continuing the example with operator 9 and task 12 handled by person 7, the
                    // terminate entry is taskId 12, currentPersonId 7, operatorId 9.
                    taskIdsTerminate.forEach(taskId -> {
                        Map<String, Object> map = new HashMap<>();
                        map.put("taskId",taskId);
                        //当前处理人取任务的处理人
                        map.put("currentPersonId",ObjectUtils.getLongValOfObject(taskIdMap.get(taskId)));
                        map.put("operatorId",operatorId);
                        terminateList.add(map);
                    });
                    terminateParamMap.put("list",terminateList);
                    // Termination goes through taskApproveByTerminate, sent once for all pool type
                    // 1 tasks together.
                    Map<String, Object> terminateResultMap = (Map<String, Object>) SSCServiceHelper.invokeSSCTaskService("ITaskService","taskApproveByTerminate",new Object[]{terminateParamMap});
                    LOGGER.info("terminateResultMap:{}",terminateResultMap);
                    if(!ObjectUtils.getBooleanValOfObject(terminateResultMap.get("success"))){
                        failMsgs.add(String.valueOf(terminateResultMap.get("msg")));
                    }
                }

                // A failed delete or terminate call is passed back as the error text.
                if(!failMsgs.isEmpty()){
                    // If both calls fail, both texts are joined in order with the delete text
                    // first, for example a;b.
                    return MsResponse.error().setMsg(String.join(";",failMsgs)).buildMap();
                }
                return  MsResponse.ok().buildMap();

            }, exception -> {
                // This handler replaces the default of the one-argument callService, which returns
                // an error map without setting a message, so the caller sees the exception text.
                LOGGER.error(exception);
                return MsResponse.error().setMsg(exception.getMessage()).buildMap();
            });

    }

    /**
     * 查询任务对应的真实单据Id
     */
    @Override
    public Map<String, Object> queryTaskRealBillId(Long taskId, Boolean processingTask) {
        LOGGER.info("------------queryTaskRealBillId taskId:{}, processingTask:{} ------------", taskId, processingTask);
        return MsResponseHelper.callService(
                () -> {
                    // processingTask is passed to queryRealBillId unchanged, and the returned
                    // string goes under realBillId in an ok map. Exceptions go to the default
                    // handler of callService.
                    String realBillId = TaskService.getInstance().queryRealBillId(taskId, processingTask);
                    return MsResponse.ok().put("realBillId", realBillId).buildMap();
                });
    }

    /**
     * Not wrapped by callService, so an exception from the task query reaches the caller. If no
     * task is found, the call fails with all requested ids as failIds. With cancelType autoCancel
     * it passes without reading opinions. Otherwise every task whose pendingopinions hold the
     * base-data id fixed in the code is reported as failed.
     */
    @Override
    public Map<String, Object> verifyBeforeCancelPend(Collection<Long> taskIds, Map<String, Object> paramMap) {
        LOGGER.info("start kd.ssc.hstc.service.TaskServiceImpl.verifyBeforeCancelPend");
        // 获取任务单据
        QFilter qFilter = new QFilter("id", "in", taskIds);
        DynamicObject[] taskInfos = TaskService.getInstance().queryTask("id,pendingopinion,pendingopinions", new QFilter[]{qFilter});
        if (taskInfos == null || taskInfos.length == 0) {
            LOGGER.info("cannot find tasks,taskIds:{}", taskIds);
            return genResponseInfo(false, ResManager.loadKDString("找不到对应的共享任务。", "TaskServiceImpl_1", "ssc-hstc-mservice", new Object[0]), taskIds);
        }
        Object cancelType = paramMap.get("cancelType");
        // The autoCancel check comes after the lookup, so a request for missing tasks fails even
        // when autoCancel is set.
        if (cancelType != null && "autoCancel".equals(cancelType.toString())) {
            return genResponseInfo(true, "success", null);
        }
        List<Long> failIds = new ArrayList<>(taskInfos.length);
        for (DynamicObject task : taskInfos) {
            DynamicObjectCollection pendingopinions = task.getDynamicObjectCollection("pendingopinions");
            // A task whose collection is null passes. Example: tasks 1 and 2, where only task 2
            // carries that id, give failIds [2].
            if (pendingopinions!= null && pendingopinions.stream().anyMatch(p->1950795026489448448L == p.getLong("fbasedataid.id"))) {
                failIds.add(task.getLong("id"));
            }
        }
        if (CollectionUtils.isNotEmpty(failIds)) {
            return genResponseInfo(false, ResManager.loadKDString("自动暂挂的共享任务不允许手动取消暂挂。", "TaskServiceImpl_0", "ssc-hstc-mservice", new Object[0]), failIds);
        }
        return genResponseInfo(true, "success", null);
    }

    /**
     * 封装返回结果
     */
    private Map<String, Object> genResponseInfo(boolean isSuccess, String msg, Collection<Long> failIds) {
        Map<String, Object> resultMap = new HashMap<>(16);

        // success is stored as the string true or false, not a Boolean. Only failures add errCode
        // 500, msgType error and failIds.
        if (isSuccess) {
            resultMap.put("success", "true");
            resultMap.put("msg", msg);
        } else {
            resultMap.put("success", "false");
            resultMap.put("errCode", "500");
            resultMap.put("msg", msg);
            resultMap.put("msgType", "error");
            resultMap.put("failIds", failIds);
        }

        return resultMap;
    }

}

/*
 * Accepts a request to sync to-do task data, validates and normalizes the parameter map, records a
 * sync batch, then dispatches that batch's message. syncData must call validateParam first,
 * because it writes defaults back into the map (isFullSync false, idList as Long values) that the
 * later reads rely on. The record service built from the parameters supplies the batch number,
 * persists the record and produces the message. sendMessage either runs the sync service directly
 * or publishes the message to a queue. Failures become 500 response maps, and when a record exists
 * it is marked failed.
 */
package kd.ssc.hstc.service;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.ssc.hstc.mq.HSTCMqSendHelper;
import kd.ssc.hstc.business.taskdatasync.record.TaskDataSyncRecordSaveService;
import kd.ssc.hstc.business.taskdatasync.service.TaskDataSyncBusinessService;
import kd.ssc.hstc.business.taskdatasync.service.TaskDataSyncBusinessServiceFactory;
import kd.ssc.hstc.common.mservice.resp.MsResponse;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Description 待办数据同步服务
 */
public class SSCTaskSyncDataServiceImpl implements ISSCTaskSyncDataService {

    private static final Log LOGGER = LogFactory.getLog(SSCTaskSyncDataServiceImpl.class);

    /**
     * Only these two entity numbers pass validation.
     */
    private static final Set<String> ALLOW_TASK_ENTITYNUMBER = Sets.newHashSet("task_task", "task_taskhistory");
    /**
     * Checked only for incremental syncs; full syncs ignore dataChangeType.
     */
    private static final Set<String> ALLOW_DATA_CHANGE_TYPE = Sets.newHashSet("insert", "update" ,"delete");
    /**
     * A sendToService equal to this value asks for the direct service path instead of the queue.
     */
    private static final String SEND_SERVICE = "1";

    /**
     *
     * @param map 参数
     * taskEntityNumber 待办实体
     * isFullSync 是否全量处理 boolean type
     * dataChangeType 数据变化类型： insert, update, delete
     * idList 非全量处理时不可以为空
     * @return responseMap
     */
    @Override
    public Map<String, Object> syncData(Map<String, Object> map) {
        long start = System.currentTimeMillis();
        // Declared outside the try so the catch block can mark an already-built record as failed.
        TaskDataSyncRecordSaveService taskDataSyncRecordSaveService = null;
        try {
            LOGGER.info("SSCTaskSyncDataServiceImpl syncData start. ");

            // 校验参数
            MsResponse msResp = validateParam(map);
            // A non-null response means validation failed, and no record is built.
            if (msResp != null) {
                return msResp.buildMap();
            }

            String taskEntityNumber = MapUtils.getString(map, "taskEntityNumber");
            // Never null here, because validateParam writes false when the flag is missing.
            Boolean isFullSync = MapUtils.getBoolean(map, "isFullSync");
            String dataChangeType = MapUtils.getString(map, "dataChangeType");
            // For incremental syncs validateParam has already replaced the list with Long values;
            // for full syncs the entry is passed through as supplied, possibly null.
            List<Long> idList = (List<Long>) MapUtils.getObject(map, "idList");
            // 同步的服务入口
            String sendToService = MapUtils.getString(map, "sendToService");

            LOGGER.info("SSCTaskSyncDataServiceImpl syncData param taskEntityNumber:{}, isFullSync:{}, dataChangeType:{}"
                    , taskEntityNumber, isFullSync, dataChangeType);

            // 组装数据
            taskDataSyncRecordSaveService = new TaskDataSyncRecordSaveService.Builder()
                    .setTaskEntityNumber(taskEntityNumber).setDataChangeType(dataChangeType).setFullSync(isFullSync)
                    .setIdList(idList).build();
            Long batchNumber = taskDataSyncRecordSaveService.getBatchNumber();
            LOGGER.info("SSCTaskSyncDataServiceImpl syncData batchNumber:{}", batchNumber);

            // 保存同步记录表
            taskDataSyncRecordSaveService.saveTaskDataSyncRecord();

            // mq 消息入队列,或者走微服务
            if (taskDataSyncRecordSaveService.isSaveSuccess() && sendMessage(sendToService, taskDataSyncRecordSaveService)) {
                return MsResponse.ok().put("batchNumber", batchNumber).buildMap();
            }

            // The same message is used whether the save or the send failed.
            String errMsg = String.format("SSCTaskSyncDataServiceImpl syncData saveRecord fail:%s", batchNumber);
            LOGGER.info(errMsg);

            return MsResponse.error("500", errMsg)
                    .put("batchNumber", batchNumber).buildMap();

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // The record is marked failed only if the builder succeeded before the exception.
            if (taskDataSyncRecordSaveService != null) {
                taskDataSyncRecordSaveService.updateFailStatus("SSCTaskSyncDataServiceImpl fail");
            }
            return MsResponse.error("500", e.getMessage()).buildMap();
        } finally {
             LOGGER.info("SSCTaskSyncDataServiceImpl syncData end. use time:{} ms.", System.currentTimeMillis() - start);
        }
    }

    /**
     * 发送同步消息
     * @param taskDataSyncRecordSaveService
     */
    private static boolean sendMessage(String sendToService, TaskDataSyncRecordSaveService taskDataSyncRecordSaveService) {

        // An empty message counts as success, with nothing published or cached.
        String mqMessage = taskDataSyncRecordSaveService.getMqMessage();
        if (StringUtils.isEmpty(mqMessage)) {
            return true;
        }

        // The direct path needs both the "1" flag and a service from the factory; otherwise
        // control falls through to the queue.
        if (StringUtils.equals(SEND_SERVICE, sendToService)) {
            // 走微服务
            TaskDataSyncBusinessService service = TaskDataSyncBusinessServiceFactory.createServiceByMessage(mqMessage);
            if (service != null) {
                // 走微服务执行消息
                DynamicObject updateRecordDy = service.syncData();
                String syncstatus = updateRecordDy.getString("syncstatus");
                // Success here requires a finished sync status, and no cache is saved on this
                // path.
                return TaskRecordSyncStatusEnum.isFinish(syncstatus);
            }
        }

        // 走消息
        HSTCMqSendHelper.publishToTaskDataSyncQueue(mqMessage);
        // 保存缓存数据信息
        taskDataSyncRecordSaveService.buildAndSaveCache();

        return true;
    }

    /**
     * 校验参数
     * @param map 参数
     * @return msResponse
     */
    private MsResponse validateParam(Map<String, Object> map) {
        // 错误消息
        StringBuilder errMsgBuilder = new StringBuilder();
        // 校验参数
        String taskEntityNumber = MapUtils.getString(map, "taskEntityNumber");
        // Errors are collected into one message instead of stopping at the first.
        if (StringUtils.isEmpty(taskEntityNumber)) {
            errMsgBuilder.append(ResManager.loadKDString("同步任务实体不为空；","SSCTaskSyncDataServiceImpl_0","ssc-hstc-mservice"));
        } else if (!ALLOW_TASK_ENTITYNUMBER.contains(taskEntityNumber)) {
            errMsgBuilder.append(ResManager.loadKDString("不支持的同步任务实体；","SSCTaskSyncDataServiceImpl_1","ssc-hstc-mservice"));
        }

        // 是否全量
        Boolean isFullSync = MapUtils.getBoolean(map, "isFullSync");
        // A missing flag means an incremental sync, which then requires a change type and ids.
        if (isFullSync == null) {
            isFullSync = false;
            map.put("isFullSync", isFullSync);
        }

        // 非全量处理
        if (!isFullSync) {
            // 数据变化类型
            String dataChangeType = MapUtils.getString(map, "dataChangeType");
            if (StringUtils.isEmpty(dataChangeType)) {
                errMsgBuilder.append(ResManager.loadKDString("数据变化类型不为空；","SSCTaskSyncDataServiceImpl_2","ssc-hstc-mservice"));
            } else if (!ALLOW_DATA_CHANGE_TYPE.contains(dataChangeType)) {
                errMsgBuilder.append(ResManager.loadKDString("不支持的数据变化类型；","SSCTaskSyncDataServiceImpl_3","ssc-hstc-mservice"));
            }

            // id 集合
            List<Object> idObjList = (List<Object>) map.get("idList");
            if (CollectionUtils.isEmpty(idObjList)) {
                errMsgBuilder.append(ResManager.loadKDString("数据变化ID集合不为空；","SSCTaskSyncDataServiceImpl_4","ssc-hstc-mservice"));
            } else {
                // 解析为long类型
                List<Long> idList = idObjList.stream().map(idObj -> NumberUtils.toLong(String.valueOf(idObj))).collect(Collectors.toList());
                map.put("idList", idList);
            }
        }

        // The joined messages form one error response; a null return signals valid input.
        if (errMsgBuilder.length() > 0) {
            // 返回处理后的错误结果
            return MsResponse.error(errMsgBuilder.toString());
        }
        return null;
    }

}

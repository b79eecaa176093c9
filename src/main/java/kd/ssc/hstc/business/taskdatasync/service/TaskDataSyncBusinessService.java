/*
 * Executes one sync batch described by a stored record and writes the outcome back to that record.
 * syncData reads the source entity, id list and change type from the record. A delete removes the
 * ids from every registered target of the matching kind; any other change loads the source rows
 * and hands them to copyTasks. copyTasks asks IHSTCBizTaskEntityService, obtained from
 * ServiceFactory, for the registration of each row's bill entity and saves a new row in the target
 * entity it names. The record is saved as FINISH, or as FAIL with the exception message.
 */
package kd.ssc.hstc.business.taskdatasync.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.ssc.hstc.business.taskdatasync.BizTaskEntityService;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;
import kd.ssc.hstc.service.IHSTCBizTaskEntityService;
import kd.ssc.hstc.service.ServiceFactory;

/**
 * Runs one sync batch: copies SSC task rows into the HR task entities registered for the route of
 * each task's bill entity (task_task to taskentity, task_taskhistory to taskhistoryentity).
 */
public class TaskDataSyncBusinessService {

    private static final Log LOGGER = LogFactory.getLog(TaskDataSyncBusinessService.class);

    /**
     * The id is copied too, so each copy keeps its source task's id; the delete branch's id filter
     * depends on this to hit the copies.
     */
    private static final String[] TASK_FIELDS = {"id", "billid", "entitynumber", "personid", "pooltype", "pendingopinion", "pendingopinions"};

    private final DynamicObject record;

    TaskDataSyncBusinessService(DynamicObject record) {
        this.record = record;
    }

    /**
     * Runs the batch and saves the record FINISH, or FAIL with the message on an exception.
     */
    public DynamicObject syncData() {
        try {
            String taskEntityNumber = record.getString("taskentitynumber");
            // Any source other than task_task counts as history and selects the taskhistoryentity
            // column of the registration.
            String entityKey = "task_task".equals(taskEntityNumber) ? "taskentity" : "taskhistoryentity";
            // A null idlist is read as empty text; "101,102" gives [101, 102], and a part that is
            // not a number throws, which marks the batch FAIL.
            List<Long> idList = Arrays.stream(StringUtils.split(StringUtils.defaultString(record.getString("idlist")), ","))
                    .map(Long::valueOf).collect(Collectors.toList());
            // A full sync loads every source row and ignores the ids; with no filter it also never
            // takes the delete branch, even when the change type is delete.
            QFilter[] filters = record.getBoolean("isfullsync") ? null : new QFilter[]{new QFilter("id", "in", idList)};
            if (filters != null && "delete".equals(record.getString("datachangetype"))) {
                // The deleted tasks are gone, so their copies are removed from every registered entity.
                Set<String> targets = Arrays.stream(BusinessDataServiceHelper.load(BizTaskEntityService.BIZ_TASK_ENTITY, entityKey, null))
                        .map(bizTaskEntityDy -> bizTaskEntityDy.getString(entityKey)).collect(Collectors.toCollection(HashSet::new));
                // Each distinct target is cleared of those ids whether or not it held them.
                targets.forEach(target -> DeleteServiceHelper.delete(target, filters));
            } else {
                copyTasks(BusinessDataServiceHelper.load(taskEntityNumber, "*", filters), entityKey);
            }
            record.set("syncstatus", TaskRecordSyncStatusEnum.FINISH.getValue());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            record.set("syncstatus", TaskRecordSyncStatusEnum.FAIL.getValue());
            record.set("failmsg", e.getMessage());
        }
        // Saved outside the try so that the status is written on failure too; an exception from
        // this save itself is not caught.
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Rows whose bill entity has no registration are skipped.
     */
    private void copyTasks(DynamicObject[] tasks, String entityKey) {
        IHSTCBizTaskEntityService bizTaskEntityService = (IHSTCBizTaskEntityService) ServiceFactory.getService("IHSTCBizTaskEntityService");
        Map<String, Map<String, Object>> bizTaskEntityMap = new HashMap<>();
        for (DynamicObject task : tasks) {
            // One query per bill entity number per batch, and failed answers are cached as well,
            // so three rows of hrpi_bill cause one query.
            Map<String, Object> response = bizTaskEntityMap.computeIfAbsent(task.getString("entitynumber"), bizTaskEntityService::queryBizTaskEntity);
            // Rows without a successful answer are skipped silently, and the batch still ends
            // FINISH.
            if (!Boolean.TRUE.equals(response.get("success"))) {
                continue;
            }
            // When the registration lacks the wanted column, building the copy fails and the whole
            // batch turns FAIL, as the broken_bill test expects.
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject((String) ((Map<String, Object>) response.get("data")).get(entityKey));
            for (String field : TASK_FIELDS) {
                copy.set(field, task.get(field));
            }
            // Each copy is saved on its own, so copies saved before a later failure stay saved.
            SaveServiceHelper.save(new DynamicObject[]{copy});
        }
    }
}

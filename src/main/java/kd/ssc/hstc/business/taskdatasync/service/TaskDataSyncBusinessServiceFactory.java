package kd.ssc.hstc.business.taskdatasync.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.business.taskdatasync.record.TaskDataSyncRecordSaveService;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Makes the sync service of the batch that a message names.
 */
public class TaskDataSyncBusinessServiceFactory {

    /**
     * The message is the batch number; null when no record has it.
     */
    public static TaskDataSyncBusinessService createServiceByMessage(String message) {
        DynamicObject[] records = BusinessDataServiceHelper.load(TaskDataSyncRecordSaveService.RECORD_ENTITY, "*",
                new QFilter[]{new QFilter("batchnumber", "=", NumberUtils.toLong(message))});
        return records.length == 0 ? null : new TaskDataSyncBusinessService(records[0]);
    }
}

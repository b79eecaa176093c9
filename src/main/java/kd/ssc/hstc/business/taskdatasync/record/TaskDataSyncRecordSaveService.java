/*
 * Creates and tracks the stored record of one task-data sync batch. The Builder collects the
 * entity number, change type, full-sync flag and ids, draws a fresh batch number and builds an
 * unsaved record. saveTaskDataSyncRecord then stores that record as WAIT and sets the flag that
 * getMqMessage and buildAndSaveCache read. updateFailStatus rewrites the same record object as
 * FAIL with a message. Save first, because both the message and the cached value are empty text
 * until a save has succeeded.
 */
package kd.ssc.hstc.business.taskdatasync.record;

import java.util.List;

import kd.bos.cache.DistributeCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.ssc.hstc.common.taskdatasync.enums.TaskRecordSyncStatusEnum;

/**
 * One sync batch: its hstc_taskdatasyncrecord row, keyed by a new batch number.
 */
public class TaskDataSyncRecordSaveService {

    public static final String RECORD_ENTITY = "hstc_taskdatasyncrecord";
    public static final String CACHE_REGION = "hstc_taskdatasync";

    private static final Log LOGGER = LogFactory.getLog(TaskDataSyncRecordSaveService.class);

    private final Long batchNumber;
    private final DynamicObject record;
    /**
     * Starts false and becomes true only after a save that did not throw.
     */
    private boolean saveSuccess;

    private TaskDataSyncRecordSaveService(Long batchNumber, DynamicObject record) {
        this.batchNumber = batchNumber;
        this.record = record;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public boolean isSaveSuccess() {
        return saveSuccess;
    }

    /**
     * Saves the record with status WAIT; isSaveSuccess tells whether that worked.
     */
    public void saveTaskDataSyncRecord() {
        record.set("syncstatus", TaskRecordSyncStatusEnum.WAIT.getValue());
        try {
            SaveServiceHelper.save(new DynamicObject[]{record});
            saveSuccess = true;
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers learn of the failure only through
            // isSaveSuccess.
            LOGGER.error("TaskDataSyncRecordSaveService save fail:" + batchNumber, e);
        }
    }

    /**
     * The batch number as text once the record is saved, "" before.
     */
    public String getMqMessage() {
        return saveSuccess ? String.valueOf(batchNumber) : "";
    }

    public void buildAndSaveCache() {
        // The batch number text is the key; before a successful save the stored value is "", so
        // unsaved batch 42 caches 42 -> "".
        DistributeCache.getCache(CACHE_REGION).put(String.valueOf(batchNumber), getMqMessage());
    }

    public void updateFailStatus(String failMsg) {
        record.set("syncstatus", TaskRecordSyncStatusEnum.FAIL.getValue());
        record.set("failmsg", failMsg);
        // Re-saves the same record object, so the row first written as WAIT is updated rather than
        // duplicated; unlike the first save, an exception here is not caught.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    public static class Builder {

        private String taskEntityNumber;
        private String dataChangeType;
        private Boolean fullSync;
        private List<Long> idList;

        public Builder setTaskEntityNumber(String taskEntityNumber) {
            this.taskEntityNumber = taskEntityNumber;
            return this;
        }

        public Builder setDataChangeType(String dataChangeType) {
            this.dataChangeType = dataChangeType;
            return this;
        }

        public Builder setFullSync(Boolean fullSync) {
            this.fullSync = fullSync;
            return this;
        }

        public Builder setIdList(List<Long> idList) {
            this.idList = idList;
            return this;
        }

        public TaskDataSyncRecordSaveService build() {
            // Each build draws a new id, so two builds from one Builder give two separate batches.
            long batchNumber = ID.genLongId();
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD_ENTITY);
            record.set("batchnumber", batchNumber);
            record.set("taskentitynumber", taskEntityNumber);
            record.set("datachangetype", dataChangeType);
            record.set("isfullsync", fullSync);
            // Ids are kept as comma-joined text, e.g. [101, 102] becomes "101,102", which
            // TaskDataSyncBusinessService splits back into Longs.
            record.set("idlist", StringUtils.join(idList, ","));
            return new TaskDataSyncRecordSaveService(batchNumber, record);
        }
    }
}

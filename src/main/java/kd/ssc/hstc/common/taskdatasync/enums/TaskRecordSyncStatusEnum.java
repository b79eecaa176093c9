/*
 * Status codes written to a sync record's syncstatus column: "0" waiting, "1" finished, "2"
 * failed; isFinish compares stored text.
 */
package kd.ssc.hstc.common.taskdatasync.enums;

/**
 * 同步记录状态
 */
public enum TaskRecordSyncStatusEnum {

    WAIT("0"), FINISH("1"), FAIL("2");

    private final String value;

    TaskRecordSyncStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isFinish(String status) {
        return FINISH.value.equals(status);
    }
}

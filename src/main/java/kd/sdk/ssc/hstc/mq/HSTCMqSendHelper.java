package kd.sdk.ssc.hstc.mq;

import kd.bos.mq.MessagePublisher;

/**
 * 消息发送: the queues of this app on the platform's MQ.
 */
public class HSTCMqSendHelper {

    public static final String REGION = "ssc";
    public static final String TASK_DATA_SYNC_QUEUE = "kd.ssc.hstc.taskdatasync";

    public static void publishToTaskDataSyncQueue(String message) {
        MessagePublisher.create(REGION, TASK_DATA_SYNC_QUEUE).publish(message);
    }
}

package kd.bos.mq;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the platform's message queue: named in-process queues that a publisher appends to.
 */
public class MessagePublisher {

    private static final Map<String, Queue<Object>> QUEUES = new ConcurrentHashMap<>();

    private final Queue<Object> queue;

    private MessagePublisher(Queue<Object> queue) {
        this.queue = queue;
    }

    public static MessagePublisher create(String region, String queueName) {
        return new MessagePublisher(getQueue(region, queueName));
    }

    public static Queue<Object> getQueue(String region, String queueName) {
        return QUEUES.computeIfAbsent(region + "/" + queueName, name -> new ConcurrentLinkedQueue<>());
    }

    /**
     * publish only appends to an in-process queue; unlike a real message queue, no consumer
     * receives the message here.
     */
    public void publish(Object message) {
        queue.add(message);
    }
}

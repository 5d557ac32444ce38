// Stand-in for the platform's kd.bos.mq.MQFactory: publishers put messages on an in-process queue per (app, queue), read back with poll.
package kd.bos.mq;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, Queue<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String appId, String queue) {
        final Queue<Object> target = queue(appId, queue);
        return new MessagePublisher() {
            public void publish(Object message) {
                target.add(message);
            }

            public void publishInDbTranscation(String routeKey, Object message) {
                publish(message);
            }

            public void close() {
            }
        };
    }

    /** Setup member: takes the oldest message published to the queue, null when none is left. */
    public Object poll(String appId, String queue) {
        return queue(appId, queue).poll();
    }

    private Queue<Object> queue(String appId, String queue) {
        return queues.computeIfAbsent(appId + "/" + queue, k -> new ConcurrentLinkedQueue<>());
    }
}

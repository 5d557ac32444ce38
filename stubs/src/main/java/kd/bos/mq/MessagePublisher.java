// Stand-in for the platform's kd.bos.mq.MessagePublisher.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void publishInDbTranscation(String routeKey, Object message);

    void close();
}

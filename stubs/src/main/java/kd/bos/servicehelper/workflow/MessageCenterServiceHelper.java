// Stand-in for the platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: sent messages are kept in process.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static synchronized void batchSendMessages(List<MessageInfo> messages) {
        SENT.addAll(messages);
    }

    /** Setup member: the messages sent so far, oldest first. */
    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}

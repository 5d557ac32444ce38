/*
 * Checks NoticeMsgHelper.batchAsyncSendNoticeMsg, which sends in the background. The test
 * therefore polls the message center's sent list for up to 200 × 25 ms, then waits another 100 ms
 * so that any extra message would show up in the count. The two calls before that pass an empty
 * bill list and a blank template; the final count of exactly two shows that they sent nothing.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** MSG2: one notice message per bill, to its creator, sent in the background; none without bills or template. */
public class MsgNoticeTest {

    /**
     * Saves a user with the given number and a cas_paybill created by that user, then loads the
     * bill so creator_id is filled.
     */
    private static DynamicObject bill(String creator) {
        long user = BaseData.save("bos_user", "number", creator);
        return BusinessDataServiceHelper.loadSingle(BaseData.save("cas_paybill", "creator", user), "cas_paybill");
    }

    @Test
    public void noticeToEachBillsCreator() throws Exception {
        DynamicObject first = bill("alice");
        DynamicObject second = bill("bob");
        // The message content URL is built from this system property.
        System.setProperty("domain.contextUrl", "https://fin.example.com/app");
        NoticeMsgHelper.batchAsyncSendNoticeMsg(Collections.<DynamicObject>emptyList(), "cas_paynotice", "t");
        NoticeMsgHelper.batchAsyncSendNoticeMsg(Collections.singletonList(second), " ", "t");

        NoticeMsgHelper.batchAsyncSendNoticeMsg(Arrays.asList(first, second), "cas_paynotice", "付款通知");
        for (int i = 0; i < 200 && MessageCenterServiceHelper.getSentMessages().size() < 2; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        List<MessageInfo> msgs = MessageCenterServiceHelper.getSentMessages();
        assertEquals(2, msgs.size());
        // Messages can arrive in either order, so the first bill's message is picked by its
        // business data id.
        MessageInfo msg = msgs.get(msgs.get(0).getBizDataId().equals(first.getPkValue()) ? 0 : 1);
        assertEquals(Collections.singletonList(first.getLong("creator_id")), msg.getUserIds());
        assertEquals("cas_paybill", msg.getEntityNumber());
        assertEquals("cas_paynotice", msg.getTemplateNumber());
        assertEquals("付款通知", msg.getMessageTag().getLocaleValue());
        assertEquals("https://fin.example.com/app/index.html?formId=cas_paybill&pkId=" + first.getPkValue(), msg.getContentUrl());
    }
}

package kd.tmc.fbp.common.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.MQFactory;

/** MSG3: a task message sent to a queue of the tmc app and read back from it. */
public class MsgMqTest {

    @Test
    public void taskMessageReadableFromTheQueue() {
        TmcMQParam task = TmcMQParam.build(TmcMQTypeEnum.ASYNC_DEL_TRANSDETAIL, Arrays.asList(101L, 102L));
        assertTrue(task.sendMessage(TmcMQParam.QUEUE_TMC_IFM_TRANS));

        JSONObject sent = JSON.parseObject((String) MQFactory.get().poll("tmc", TmcMQParam.QUEUE_TMC_IFM_TRANS));
        assertEquals("asyncdeletetransdetail", sent.getString("type"));
        assertEquals(Arrays.asList(101L, 102L), sent.getJSONArray("param").toJavaList(Long.class));
        assertEquals(TmcMQTypeEnum.ASYNC_DEL_TRANSDETAIL, TmcMQTypeEnum.getEnum(sent.getString("type")));
        assertNull(MQFactory.get().poll("tmc", TmcMQParam.QUEUE_TMC_IFM_TRANS));

        // in the database transaction the message itself is put on the queue
        TmcMQParam.build(TmcMQTypeEnum.AUTO_ASYNC_DEL_RECPAY, "2024-06").sendMessageInDbTranscation("kd.tmc.cas.recpay");
        TmcMQParam queued = (TmcMQParam) MQFactory.get().poll("tmc", "kd.tmc.cas.recpay");
        assertEquals("autoasyncdeleterecpay", queued.getType());
        assertEquals("2024-06", queued.getParam());
    }
}

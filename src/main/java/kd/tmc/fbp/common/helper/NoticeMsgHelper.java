/*
 * Builds one notice message per bill and sends the whole batch to the message center from a
 * background pool thread, so the caller usually returns before any message goes out. The domain
 * URL is read on the calling thread and captured by the task. The task reads each bill's entity
 * type, primary key and creator. It sends one message per bill, to that bill's creator only, with
 * a link that opens the bill.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class NoticeMsgHelper {
    private final static Log logger = LogFactory.getLog(NoticeMsgHelper.class);

    /**
     * Ten core threads, growing to at most fifty once the fifty-slot queue is full. Idle extra
     * threads end after one minute. When both the threads and the queue are full, CallerRunsPolicy
     * runs the task on the submitting thread, so the send becomes synchronous instead of being
     * dropped.
     */
    private static final ThreadPoolExecutor threadPools =
            new ThreadPoolExecutor(10, 50, 1L,
                    TimeUnit.MINUTES, new LinkedBlockingQueue<>(50),
                    new MsgThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());

    public static void batchAsyncSendNoticeMsg(final Collection<DynamicObject> bills, final String msgTemplateNumber, final String msgTag) {
        // An empty bill collection or a blank template number returns at once and queues no task.
        if (CollectionUtils.isEmpty(bills) || StringUtils.isBlank(msgTemplateNumber)) {
            return;
        }
        // Read here on the calling thread and captured by the lambda, so the pool thread uses this
        // value.
        final String domainContextUrl = UrlService.getDomainContextUrl();

        logger.info("batchAsyncSendNoticeMsg msgTemplateNumber=" + msgTemplateNumber);
        Runnable runnable = () -> {
            logger.info("batchAsyncSendNoticeMsg start size=" + bills.size() + ", msgTemplateNumber=" + msgTemplateNumber);
            List<MessageInfo> msgList = new ArrayList<>(bills.size());
            for (DynamicObject bill : bills) {
                final String entityName = bill.getDataEntityType().getName();
                // The primary key must be a Long; the cast throws for any other key type, and the
                // whole batch is then not sent.
                final Long pkValue = (Long) bill.getPkValue();
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setBizDataId(pkValue);
                messageInfo.setMessageTag(new LocaleString(msgTag));
                messageInfo.setEntityNumber(entityName);
                messageInfo.setTemplateNumber(msgTemplateNumber);
                // The only recipient is the bill's creator, so every bill needs a loaded creator
                // reference with an id.
                messageInfo.setUserIds(Collections.singletonList(bill.getDynamicObject("creator").getLong("id")));
                messageInfo.setContentUrl(domainContextUrl + "/index.html?formId=" + entityName + "&pkId=" + pkValue);
                msgList.add(messageInfo);
            }
            MessageCenterServiceHelper.batchSendMessages(msgList);
            logger.info("batchAsyncSendNoticeMsg end msgTemplateNumber=" + msgTemplateNumber);
        };
        // With CallerRunsPolicy this can run the whole batch on the caller's thread when the pool
        // is saturated.
        threadPools.execute(runnable);
    }

    private static class MsgThreadFactory implements ThreadFactory {
        private final AtomicLong count = new AtomicLong(0L);

        @Override
        public Thread newThread(Runnable r) {
            // The shared counter starts at zero, so threads are named "notice-msg-1",
            // "notice-msg-2" and so on across the pool's life.
            return new Thread(r, "notice-msg-" + count.incrementAndGet());
        }
    }
}

/*
 * Wraps a task type string and a payload into a serializable message and publishes it to a named
 * queue. build fills both fields from a TmcMQTypeEnum, and the setters return this so calls can be
 * chained. sendMessage reports failure through its return value, while sendMessageInDbTranscation
 * throws KDBizException. Both methods open a new publisher on each call and close it in finally.
 */
package kd.tmc.fbp.common.mq;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * 资金云MQ发送服务公共类
 *
 */
public class TmcMQParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(TmcMQParam.class);

    /**
     * 资金云
     */
    public static final String QUEUE_TMC_IFM_TRANS = "kd.tmc.ifm.trans";


    private String type;

    private Object param;

    public String getType() {
        return type;
    }

    public TmcMQParam setType(String type) {
        this.type = type;
        return this;
    }

    public Object getParam() {
        return param;
    }

    public TmcMQParam setParam(Object param) {
        this.param = param;
        return this;
    }

    /**
     * 组装数据对象
     * 
     * @param type 任务类型
     * @param param 任务参数
     * @return
     */
    public static TmcMQParam build(TmcMQTypeEnum type, Object param) {
        // type must be non-null, because its getType() supplies the stored string.
        return new TmcMQParam().setType(type.getType()).setParam(param);
    }

    public boolean sendMessage(String queue) {
        MessagePublisher pub = null;
        // Serialized before the try, so a serialization error reaches the caller instead of
        // producing false.
        String message = SerializationUtils.toJsonString(this);
        try {
            pub = MQFactory.get().createSimplePublisher(TmcAppEnum.TMC.getValue(), queue);
            pub.publish(message);
            logger.info("send mq message success, queue: {}, message: {}", queue, message);
            return true;
        } catch (Exception e) {
            logger.error(String.format("send mq message error, queue:%s, param:%s", queue, message),
                e);
            return false;
        } finally {
            close(pub);
        }
    }

    public void sendMessageInDbTranscation(String queue) {
        MessagePublisher pub = null;
        String message = SerializationUtils.toJsonString(this);
        try {
            pub = MQFactory.get().createSimplePublisher("tmc", queue);
            // Passes the object itself, not the JSON string, to the transactional publish under
            // the TMC route key; here the JSON text only feeds the log lines.
            pub.publishInDbTranscation(DBRouteConst.TMC.getRouteKey(), this);
            logger.info("send mq message success, queue: {}, message: {}", queue, message);
        } catch (Exception e) {
            logger.error(String.format("send mq message error, queue:%s, param:%s", queue, message),
                e);
            throw new KDBizException(ResManager.loadKDString("MQ发送消息失败：%s", "TmcMQParam_0", "tmc-fbp-common",
                new Object[] {e.getMessage()}));
        } finally {
            close(pub);
        }
    }

    /**
     * Errors from close are swallowed, so they cannot replace the result or the exception of the
     * send.
     */
    private void close(MessagePublisher pub) {
        try {
            if (pub != null) {
                pub.close();
            }
        } catch (Exception e1) {
            // ignore
        }
    }

}

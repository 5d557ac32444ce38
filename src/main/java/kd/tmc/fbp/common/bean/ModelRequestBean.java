/*
 * Wraps a list of BizBalanceModelBean lookups so that many balances travel as one serializable
 * request, and their amount fields can carry the results back.
 */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 批量取余额的请求与结果
 */
public class ModelRequestBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the setter keeps the caller's list itself.
     */
    private List<BizBalanceModelBean> bizBeans;

    public List<BizBalanceModelBean> getBizBeans() {
        return bizBeans;
    }

    public void setBizBeans(List<BizBalanceModelBean> bizBeans) {
        this.bizBeans = bizBeans;
    }
}

/*
 * Serializable holder for the outcome of one step that links a generated bill to the transaction
 * bill made from it, with a pay status, a success flag and an error message. It has no logic:
 * callers fill it through the setters and read it back through the getters, and every field stays
 * null or false until set.
 */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;

/**
 * @Description: 拆单后业务单与交易单的关系更新
 */
public class TransBillUpdatePaidInfo implements Serializable{

    /**
     * Fixed serial version, so instances written by Java serialization can still be read after
     * compatible changes to this class.
     */
    private static final long serialVersionUID = -9070679617082052419L;
    /**
     * 生单单据id
     */
    private Long bizBillId;
    /**生单单据编号*/
    private String draftBillno;

    /**
     * 生成交易单ID
     */
    private Long transBillId;

    /**
     * 支付状态
     */
    private String paidStatus;

    /**
     * 是否成功
     */
    private boolean isSuccess;


    /**
     * 报错信息
     */
    private String errorMsg;

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getDraftBillno() {
        return draftBillno;
    }

    public void setDraftBillno(String draftBillno) {
        this.draftBillno = draftBillno;
    }

    public Long getTransBillId() {
        return transBillId;
    }

    public void setTransBillId(Long transBillId) {
        this.transBillId = transBillId;
    }

    public String getPaidStatus() {
        return paidStatus;
    }

    public void setPaidStatus(String paidStatus) {
        this.paidStatus = paidStatus;
    }

    /**
     * With setSuccess below, this forms the JavaBeans boolean property "success", not "isSuccess",
     * for any tool that maps fields by accessor names.
     */
    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}

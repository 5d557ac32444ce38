/*
 * Serializable bean describing a guarantee being returned. It holds the business bill id, a
 * creditor id, the returning bill's id and type, and the returned amount, with plain accessors and
 * no checks.
 */
package kd.tmc.fbp.common.model.guaranteeuse;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 业务单据归还（释放）担保
 */
public class GuaranteeUseReturnBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizBillId;
    /**
     * Kept as a String, unlike the Long gCreditor in GuaranteeUseBean, so matching the two needs a
     * conversion.
     */
    private String creditorId;
    private Long returnBillId;
    private String returnBillType;
    /**
     * Null until set; nothing here compares it with any occupied amount.
     */
    private BigDecimal returnAmount;

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getCreditorId() {
        return creditorId;
    }

    public void setCreditorId(String creditorId) {
        this.creditorId = creditorId;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public String getReturnBillType() {
        return returnBillType;
    }

    public void setReturnBillType(String returnBillType) {
        this.returnBillType = returnBillType;
    }

    public BigDecimal getReturnAmount() {
        return returnAmount;
    }

    public void setReturnAmount(BigDecimal returnAmount) {
        this.returnAmount = returnAmount;
    }
}

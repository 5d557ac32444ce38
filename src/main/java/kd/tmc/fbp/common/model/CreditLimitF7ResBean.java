/*
 * Serializable result holder with an available amount, a business amount and a pass flag, set and
 * read through plain accessors.
 */
package kd.tmc.fbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 授信额度校验结果
 */
public class CreditLimitF7ResBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal avaAmt;
    private BigDecimal bizAmt;
    /**
     * Starts false, so a result whose flag is never set reads as not passed.
     */
    private boolean pass;

    public BigDecimal getAvaAmt() {
        return avaAmt;
    }

    public void setAvaAmt(BigDecimal avaAmt) {
        this.avaAmt = avaAmt;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }
}

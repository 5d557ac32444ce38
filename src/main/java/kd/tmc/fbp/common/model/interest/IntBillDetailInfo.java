/*
 * Serializable bean for one interest detail segment, holding begin and end dates, a principle
 * amount, a rate and a basisDay count. All values are set and read through accessors, and no
 * calculation happens here.
 */
package kd.tmc.fbp.common.model.interest;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 计息明细的一段
 */
public class IntBillDetailInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date beginDate;
    private Date endDate;
    private BigDecimal principle;
    private BigDecimal rate;
    /**
     * A primitive int, so it reads 0 when never set, while the BigDecimal and Date fields read
     * null.
     */
    private int basisDay;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public int getBasisDay() {
        return basisDay;
    }

    public void setBasisDay(int basisDay) {
        this.basisDay = basisDay;
    }
}

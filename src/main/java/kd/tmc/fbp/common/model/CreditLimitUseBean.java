/*
 * Serializable set of values for one use of a credit limit. It names the limit, organization and
 * credit type, a start and end date, the bill's entity name and key, the business amount and a
 * pre-occupy flag. It holds data only, and its accessors store and return values without checks.
 */
package kd.tmc.fbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 授信额度占用信息
 */
public class CreditLimitUseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long creditLimitId;
    private Long orgId;
    private Long creditTypeId;
    /**
     * No check ties startDate to endDate, so either may be null or out of order.
     */
    private Date startDate;
    private Date endDate;
    private String entityName;
    private Long pkId;
    /**
     * Kept as BigDecimal, so amounts keep their scale; the field is null until set.
     */
    private BigDecimal bizAmt;
    /**
     * Defaults to false when never set.
     */
    private boolean preOccupy;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }
}

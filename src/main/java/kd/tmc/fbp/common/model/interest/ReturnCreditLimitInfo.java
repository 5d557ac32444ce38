/*
 * Serializable bean describing a release of credit limit use. It repeats five fields of
 * CreditLimitInfo (id, entityName, billno, preOccupy, preEntityName). It adds the returning and
 * business bill ids, the return time and amount, two flags and a per-entry amount map. It only
 * stores values, and no field is computed from another.
 */
package kd.tmc.fbp.common.model.interest;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * 释放授信额度的信息
 */
public class ReturnCreditLimitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String entityName;
    private String billno;
    private boolean preOccupy;
    private String preEntityName;
    /**
     * returnBillId and bizBillId are separate Long ids, both null until set.
     */
    private Long returnBillId;
    private Long bizBillId;
    private Date returnTime;
    private BigDecimal returnAmt;
    /**
     * last and part are primitive booleans that default to false; nothing here keeps them from
     * both being true.
     */
    private boolean last;
    private boolean part;
    /**
     * Keyed by Long ids with BigDecimal amounts. returnAmt is not derived from the map's values,
     * so the two are set independently.
     */
    private Map<Long, BigDecimal> entryReturnAmtMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public String getPreEntityName() {
        return preEntityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Date getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Date returnTime) {
        this.returnTime = returnTime;
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }

    public void setReturnAmt(BigDecimal returnAmt) {
        this.returnAmt = returnAmt;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public boolean isPart() {
        return part;
    }

    public void setPart(boolean part) {
        this.part = part;
    }

    /**
     * Returns the stored map itself, so changes made through it affect this object.
     */
    public Map<Long, BigDecimal> getEntryReturnAmtMap() {
        return entryReturnAmtMap;
    }

    public void setEntryReturnAmtMap(Map<Long, BigDecimal> entryReturnAmtMap) {
        this.entryReturnAmtMap = entryReturnAmtMap;
    }
}

/*
 * Serializable bean holding one business bill's guarantee use. It covers the contract id, ratio
 * and amount, a comment, an exchange rate and business amount, and the debt organization, currency
 * and dates. It also holds a counterparty, the source bill's id, number and type, and the
 * gCreditor fields. It carries values only: every setter stores what it gets, including null, and
 * no field is derived from another.
 */
package kd.tmc.fbp.common.model.guaranteeuse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 业务单据的担保占用
 */
public class GuaranteeUseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * gRatio and gAmount are independent fields; nothing here computes gAmount from gRatio and
     * bizAmount.
     */
    private Long gContractId;
    private BigDecimal gRatio;
    private BigDecimal gAmount;
    private String comment;
    /**
     * exchrate and bizAmount are stored as the BigDecimal values given, and no conversion between
     * them happens in this class.
     */
    private BigDecimal exchrate;
    private BigDecimal bizAmount;
    /**
     * Each id has a matching text field (debtOrgId with debtOrgText, gCreditor with gCreditorText)
     * that is set on its own, so the pair only agrees if both are updated together.
     */
    private Long debtOrgId;
    private String debtOrgText;
    private Long debtCurrencyId;
    /**
     * The debt date range is not checked, so either end can be null or the end can come before the
     * start.
     */
    private Date debtStartDate;
    private Date debtEndDate;
    private String cparty;
    /**
     * The source bill is identified by a Long id, with its number and type held as strings.
     */
    private Long srcBillId;
    private String srcBillNo;
    private String srcBillType;
    /**
     * gCreditor is a Long here, whereas the return bean keeps its creditor id as a String.
     */
    private String gCreditorType;
    private Long gCreditor;
    private String gCreditorText;

    public Long getgContractId() {
        return gContractId;
    }

    public void setgContractId(Long gContractId) {
        this.gContractId = gContractId;
    }

    public BigDecimal getgRatio() {
        return gRatio;
    }

    public void setgRatio(BigDecimal gRatio) {
        this.gRatio = gRatio;
    }

    public BigDecimal getgAmount() {
        return gAmount;
    }

    public void setgAmount(BigDecimal gAmount) {
        this.gAmount = gAmount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public BigDecimal getExchrate() {
        return exchrate;
    }

    public void setExchrate(BigDecimal exchrate) {
        this.exchrate = exchrate;
    }

    public BigDecimal getBizAmount() {
        return bizAmount;
    }

    public void setBizAmount(BigDecimal bizAmount) {
        this.bizAmount = bizAmount;
    }

    public Long getDebtOrgId() {
        return debtOrgId;
    }

    public void setDebtOrgId(Long debtOrgId) {
        this.debtOrgId = debtOrgId;
    }

    public String getDebtOrgText() {
        return debtOrgText;
    }

    public void setDebtOrgText(String debtOrgText) {
        this.debtOrgText = debtOrgText;
    }

    public Long getDebtCurrencyId() {
        return debtCurrencyId;
    }

    public void setDebtCurrencyId(Long debtCurrencyId) {
        this.debtCurrencyId = debtCurrencyId;
    }

    public Date getDebtStartDate() {
        return debtStartDate;
    }

    public void setDebtStartDate(Date debtStartDate) {
        this.debtStartDate = debtStartDate;
    }

    public Date getDebtEndDate() {
        return debtEndDate;
    }

    public void setDebtEndDate(Date debtEndDate) {
        this.debtEndDate = debtEndDate;
    }

    public String getCparty() {
        return cparty;
    }

    public void setCparty(String cparty) {
        this.cparty = cparty;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getgCreditorType() {
        return gCreditorType;
    }

    public void setgCreditorType(String gCreditorType) {
        this.gCreditorType = gCreditorType;
    }

    public Long getgCreditor() {
        return gCreditor;
    }

    public void setgCreditor(Long gCreditor) {
        this.gCreditor = gCreditor;
    }

    public String getgCreditorText() {
        return gCreditorText;
    }

    public void setgCreditorText(String gCreditorText) {
        this.gCreditorText = gCreditorText;
    }
}

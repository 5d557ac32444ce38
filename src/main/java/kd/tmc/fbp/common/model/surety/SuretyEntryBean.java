/*
 * Holds one line item of a surety record as a plain mutable holder with a getter and setter per
 * field and no logic. It repeats several header fields of SuretyBean at line level and adds
 * applyBillId, applyBillNo, suretyAmount, creditCurrencyId and creditAmt. Nothing copies values
 * between header and entry, so filling them consistently is up to the caller.
 */
package kd.tmc.fbp.common.model.surety;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Only the implicit no-arg constructor exists, so every field starts null.
 */
public class SuretyEntryBean {
	
	private Long applyBillId;
	private Long srcBillId;
	private String srcBillType;
	private String srcBillNo;
	private Long debtCurrencyId;
	private BigDecimal debtAmount;
	/**
	 * suretyAmount and debtAmount are separate values; neither is computed from the other, and
	 * suretyAmount is not checked against debtAmount.
	 */
	private BigDecimal suretyAmount;
	private Long debtFinOrgId;
	/**
	 * The debt dates keep the given Date objects, so mutating a passed instance afterwards changes
	 * this entry too.
	 */
	private Date debtStartDate;
	private Date debtEndDate;
	/**
	 * creditId, creditCurrencyId and creditAmt are stored independently, and nothing checks
	 * creditCurrencyId against debtCurrencyId.
	 */
	private Long creditId;
	private Long creditCurrencyId;
	private BigDecimal creditAmt;
	private String suretySource;
	private String bizNo;
	private String bizStatus;
	private String applyBillNo;
	
	public Long getApplyBillId() {
		return applyBillId;
	}
	public void setApplyBillId(Long applyBillId) {
		this.applyBillId = applyBillId;
	}
	public Long getSrcBillId() {
		return srcBillId;
	}
	public void setSrcBillId(Long srcBillId) {
		this.srcBillId = srcBillId;
	}
	public String getSrcBillType() {
		return srcBillType;
	}
	public void setSrcBillType(String srcBillType) {
		this.srcBillType = srcBillType;
	}
	public String getSrcBillNo() {
		return srcBillNo;
	}
	public void setSrcBillNo(String srcBillNo) {
		this.srcBillNo = srcBillNo;
	}
	public Long getDebtCurrencyId() {
		return debtCurrencyId;
	}
	public void setDebtCurrencyId(Long debtCurrencyId) {
		this.debtCurrencyId = debtCurrencyId;
	}
	/**
	 * Returns the stored BigDecimal itself; because BigDecimal is immutable, callers cannot alter
	 * the entry's amount through it.
	 */
	public BigDecimal getDebtAmount() {
		return debtAmount;
	}
	public void setDebtAmount(BigDecimal debtAmount) {
		this.debtAmount = debtAmount;
	}
	public Long getDebtFinOrgId() {
		return debtFinOrgId;
	}
	public void setDebtFinOrgId(Long debtFinOrgId) {
		this.debtFinOrgId = debtFinOrgId;
	}
	public String getSuretySource() {
		return suretySource;
	}
	public void setSuretySource(String suretySource) {
		this.suretySource = suretySource;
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
	public Long getCreditId() {
		return creditId;
	}
	public void setCreditId(Long creditId) {
		this.creditId = creditId;
	}
	public Long getCreditCurrencyId() {
		return creditCurrencyId;
	}
	public void setCreditCurrencyId(Long creditCurrencyId) {
		this.creditCurrencyId = creditCurrencyId;
	}
	public BigDecimal getCreditAmt() {
		return creditAmt;
	}
	public void setCreditAmt(BigDecimal creditAmt) {
		this.creditAmt = creditAmt;
	}
	public String getBizNo() {
		return bizNo;
	}
	public void setBizNo(String bizNo) {
		this.bizNo = bizNo;
	}
	public String getBizStatus() {
		return bizStatus;
	}
	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}
	public String getApplyBillNo() {
		return applyBillNo;
	}
	public void setApplyBillNo(String applyBillNo) {
		this.applyBillNo = applyBillNo;
	}
	public BigDecimal getSuretyAmount() {
		return suretyAmount;
	}
	public void setSuretyAmount(BigDecimal suretyAmount) {
		this.suretyAmount = suretyAmount;
	}
	

}

/*
 * Carries one surety record between callers as a plain mutable holder: each field is set and read
 * only through its own setter and getter, with no validation, defaulting or derived value. The
 * fields fall into source-bill references, debt figures, credit figures and business-number
 * fields, and the line items nest as a list of SuretyEntryBean. Nothing ties one field to another,
 * so any rule, such as amounts agreeing with the entries, must be kept by the code that fills the
 * bean.
 */
package kd.tmc.fbp.common.model.surety;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * No constructor is declared, so the implicit no-arg one leaves every reference field null and
 * isMultiEntry false until a setter runs.
 */
public class SuretyBean {
	
	/**
	 * The object-typed fields are boxed, so null means not set, and callers that unbox id or any
	 * other Long here must check for null first.
	 */
	private Long id;
	private Long srcBillId;
	private String srcBillType;
	private String srcBillNo;
	private Long finOrgId;
	private String investOrgType;
	private String finOrgOther;
	private Long currencyId;
	private Long debtCurrencyId;
	/**
	 * The BigDecimal amounts are stored exactly as passed, keeping the caller's scale, with no
	 * rounding, sign check or comparison between them.
	 */
	private BigDecimal debtAmount;
	private Long debtFinOrgId;
	private BigDecimal amount;
	private BigDecimal surplusAmount;
	private BigDecimal suretyMoney;
	private Long settleAccountId;
	/**
	 * Date fields keep the caller's own instance rather than a copy, so changing that Date object
	 * afterwards also changes what the getter returns.
	 */
	private Date intDate;
	/**
	 * term is a free String and is never computed from intDate or expireDate, so the bean does not
	 * keep the three consistent.
	 */
	private String term;
	private Date expireDate;
	private Long orgId;
	private String suretySource;

	/**
	 * bizNo, bizStatus and suretyBillId are set independently of the source-bill fields, and
	 * setting one never clears or fills another.
	 */
	private String bizNo;
	private String bizStatus;
	private Long suretyBillId;
	
	private Date debtStartDate;
	private Date debtEndDate;
	
	private Long creditId;

	/**
	 * The credit-prefixed fields form their own group beside creditId, and nothing here checks
	 * that creditAvalAmt stays within creditTotalAmt or that creditStartDate comes before
	 * creditEndDate.
	 */
	private Long creditOrgId;
	private String creditOrgType;
	private Long creditLmCurrencyId;
	private BigDecimal creditTotalAmt;
	private BigDecimal creditAvalAmt;
	private Date creditStartDate;
	private Date creditEndDate;
	/**
	 * creditIsClose is a boxed Boolean with three states, so using it directly in an if condition
	 * throws NullPointerException when it was never set.
	 */
	private Boolean creditIsClose;
	private String creditSource;
	
	private Long bizBillSrcId;
	
	/**
	 * isMultiEntry is a primitive defaulting to false and is set separately from suretyEntries, so
	 * a list holding several entries does not switch it on by itself.
	 */
	private boolean isMultiEntry;
	
	/**
	 * suretyEntries stays null until set, not an empty list, so code that iterates it needs a null
	 * check.
	 */
	private List<SuretyEntryBean> suretyEntries;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public Long getFinOrgId() {
		return finOrgId;
	}

	public void setFinOrgId(Long finOrgId) {
		this.finOrgId = finOrgId;
	}
	
	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}
	
	public Long getDebtCurrencyId() {
		return debtCurrencyId;
	}

	public void setDebtCurrencyId(Long debtCurrencyId) {
		this.debtCurrencyId = debtCurrencyId;
	}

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

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	
	public Long getSettleAccountId() {
		return settleAccountId;
	}

	public void setSettleAccountId(Long settleAccountId) {
		this.settleAccountId = settleAccountId;
	}

	public Date getIntDate() {
		return intDate;
	}

	public void setIntDate(Date intDate) {
		this.intDate = intDate;
	}

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}
	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getSuretySource() {
		return suretySource;
	}

	public void setSuretySource(String suretySource) {
		this.suretySource = suretySource;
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

	public Long getSuretyBillId() {
		return suretyBillId;
	}

	public void setSuretyBillId(Long suretyBillId) {
		this.suretyBillId = suretyBillId;
	}

	public Long getCreditId() {
		return creditId;
	}

	public void setCreditId(Long creditId) {
		this.creditId = creditId;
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

	public String getFinOrgOther() {
		return finOrgOther;
	}

	public void setFinOrgOther(String finOrgOther) {
		this.finOrgOther = finOrgOther;
	}

	public String getInvestOrgType() {
		return investOrgType;
	}

	public void setInvestOrgType(String investOrgType) {
		this.investOrgType = investOrgType;
	}

	public BigDecimal getSurplusAmount() {
		return surplusAmount;
	}

	public void setSurplusAmount(BigDecimal surplusAmount) {
		this.surplusAmount = surplusAmount;
	}

	public BigDecimal getSuretyMoney() {
		return suretyMoney;
	}

	public void setSuretyMoney(BigDecimal suretyMoney) {
		this.suretyMoney = suretyMoney;
	}

	public Long getCreditOrgId() {
		return creditOrgId;
	}

	public void setCreditOrgId(Long creditOrgId) {
		this.creditOrgId = creditOrgId;
	}

	public String getCreditOrgType() {
		return creditOrgType;
	}

	public void setCreditOrgType(String creditOrgType) {
		this.creditOrgType = creditOrgType;
	}

	public Long getCreditLmCurrencyId() {
		return creditLmCurrencyId;
	}

	public void setCreditLmCurrencyId(Long creditLmCurrencyId) {
		this.creditLmCurrencyId = creditLmCurrencyId;
	}

	public BigDecimal getCreditTotalAmt() {
		return creditTotalAmt;
	}

	public void setCreditTotalAmt(BigDecimal creditTotalAmt) {
		this.creditTotalAmt = creditTotalAmt;
	}

	public BigDecimal getCreditAvalAmt() {
		return creditAvalAmt;
	}

	public void setCreditAvalAmt(BigDecimal creditAvalAmt) {
		this.creditAvalAmt = creditAvalAmt;
	}

	public Date getCreditStartDate() {
		return creditStartDate;
	}

	public void setCreditStartDate(Date creditStartDate) {
		this.creditStartDate = creditStartDate;
	}

	public Date getCreditEndDate() {
		return creditEndDate;
	}

	public void setCreditEndDate(Date creditEndDate) {
		this.creditEndDate = creditEndDate;
	}

	public Boolean getCreditIsClose() {
		return creditIsClose;
	}

	public void setCreditIsClose(Boolean creditIsClose) {
		this.creditIsClose = creditIsClose;
	}

	public String getCreditSource() {
		return creditSource;
	}

	public void setCreditSource(String creditSource) {
		this.creditSource = creditSource;
	}

	/**
	 * Returns the stored list itself, so adding or removing through the result changes this bean's
	 * entries.
	 */
	public List<SuretyEntryBean> getSuretyEntries() {
		return suretyEntries;
	}

	/**
	 * Keeps the caller's list reference without copying, so later changes the caller makes to that
	 * list show through getSuretyEntries.
	 */
	public void setSuretyEntries(List<SuretyEntryBean> suretyEntries) {
		this.suretyEntries = suretyEntries;
	}

	public Long getBizBillSrcId() {
		return bizBillSrcId;
	}

	public void setBizBillSrcId(Long bizBillSrcId) {
		this.bizBillSrcId = bizBillSrcId;
	}

	/**
	 * The getter is named isMultiEntry and the setter setMultiEntry, following the JavaBeans
	 * boolean pattern, so bean introspection sees a property called multiEntry.
	 */
	public boolean isMultiEntry() {
		return isMultiEntry;
	}

	public void setMultiEntry(boolean isMultiEntry) {
		this.isMultiEntry = isMultiEntry;
	}

}

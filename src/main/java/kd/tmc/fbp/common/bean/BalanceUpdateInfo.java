/*
 * Carries one daily balance update for a bill, keyed by bill, currency and business date. build()
 * seeds the three identifying ids, and the chained setters, which each return this, fill in the
 * rest. calcAmount() derives the day's balance from lstBalance, creditAmount and debitAmount,
 * counting null as zero. genKeyCol() joins bill, currency and date into a string key. calcAmount
 * does not write into the amount field, so callers who want the two to match must set amount
 * themselves.
 */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

/**
 * 单据每日余额的更新信息（按单据、币种、交易日期）
 */
public class BalanceUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long bizBillId;
    private Long companyId;
    private Long currencyId;
    private Date bizDate;
    private BigDecimal amount;
    private BigDecimal lstBalance;
    private BigDecimal valiBalance;
    private BigDecimal debitAmount;
    private BigDecimal creditAmount;
    private BigDecimal freezeAmount;

    /**
     * Returns a new instance with only bill, company and currency set; id, bizDate and every
     * amount stay null.
     */
    public static BalanceUpdateInfo build(Long bizBillId, Long companyId, Long currencyId) {
        return new BalanceUpdateInfo().setBizBillId(bizBillId).setCompanyId(companyId).setCurrencyId(currencyId);
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns this so further setters can be chained after build().
     */
    public BalanceUpdateInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public BalanceUpdateInfo setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
        return this;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public BalanceUpdateInfo setCompanyId(Long companyId) {
        this.companyId = companyId;
        return this;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public BalanceUpdateInfo setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public BalanceUpdateInfo setBizDate(Date bizDate) {
        this.bizDate = bizDate;
        return this;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BalanceUpdateInfo setAmount(BigDecimal amount) {
        this.amount = amount;
        return this;
    }

    public BigDecimal getLstBalance() {
        return lstBalance;
    }

    public BalanceUpdateInfo setLstBalance(BigDecimal lstBalance) {
        this.lstBalance = lstBalance;
        return this;
    }

    public BigDecimal getValiBalance() {
        return valiBalance;
    }

    public BalanceUpdateInfo setValiBalance(BigDecimal valiBalance) {
        this.valiBalance = valiBalance;
        return this;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public BalanceUpdateInfo setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
        return this;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public BalanceUpdateInfo setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
        return this;
    }

    public BigDecimal getFreezeAmount() {
        return freezeAmount;
    }

    public BalanceUpdateInfo setFreezeAmount(BigDecimal freezeAmount) {
        this.freezeAmount = freezeAmount;
        return this;
    }

    /** 本日余额：上日余额 + 贷方 - 借方，空值按 0 */
    public BigDecimal calcAmount() {
        // Example: lstBalance 100, creditAmount 30 and debitAmount null give 100 + 30 - 0 = 130.
        // amount, valiBalance and freezeAmount play no part.
        return zeroIfNull(lstBalance).add(zeroIfNull(creditAmount)).subtract(zeroIfNull(debitAmount));
    }

    /** 唯一键：单据_币种_交易日期 */
    public String genKeyCol() {
        // The yyyyMMdd pattern drops the time of day, so two updates on the same day share a key.
        // A null bizDate leaves the key ending in an underscore, as in "12_1_", and null ids print
        // as the text null because plain string concatenation is used.
        return bizBillId + "_" + currencyId + "_" + (bizDate == null ? "" : DateUtils.formatString(bizDate, "yyyyMMdd"));
    }

    /**
     * Used by calcAmount so that a missing figure counts as zero instead of throwing.
     */
    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

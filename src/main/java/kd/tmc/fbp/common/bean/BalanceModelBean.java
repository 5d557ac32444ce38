/*
 * Holds one display row of a balance model as a plain serializable carrier. It keeps the account,
 * company and currency ids, bank details, the formula text and its explanation, the amount, and
 * the detail entity together with the ids behind it. Each field has its own getter and setter with
 * no validation or derivation, so callers may fill and read it in any order. The two flags calCard
 * and showDetail start as true.
 */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

/**
 * 余额模型的一行展示信息
 */
public class BalanceModelBean implements Serializable {

    /**
     * A fixed serialVersionUID keeps the class identity of the serialized form from being
     * recomputed when members change.
     */
    private static final long serialVersionUID = 1L;

    private String detailEntity;
    /**
     * Null until set. The setter keeps the caller's set itself, so later changes to that set show
     * through this bean.
     */
    private Set<Long> detailIds;
    private String calBillName;
    /**
     * The time is held both as text and as a Date, and nothing here keeps the two in step. A
     * caller that sets one must also set the other if readers use both.
     */
    private String lastTimeStr;
    private Date lastTime;
    /**
     * Primitive ids default to 0 when never set, so a reader cannot tell an unset id from id 0.
     */
    private long accountId;
    private long companyId;
    /**
     * Starts true, and only an explicit setCalCard(false) turns it off.
     */
    private boolean calCard = true;
    private String balanceType;
    private long currency;
    private String account;
    private String bank;
    private String bankType;
    private String bankLogo;
    private String calFormula;
    private String explain;
    /**
     * Stays null until set; no zero default is applied here.
     */
    private BigDecimal amount;
    /**
     * Starts true like calCard, so a row shows its details unless told otherwise.
     */
    private boolean showDetail = true;

    public String getDetailEntity() {
        return detailEntity;
    }

    public void setDetailEntity(String detailEntity) {
        this.detailEntity = detailEntity;
    }

    public Set<Long> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(Set<Long> detailIds) {
        this.detailIds = detailIds;
    }

    public String getCalBillName() {
        return calBillName;
    }

    public void setCalBillName(String calBillName) {
        this.calBillName = calBillName;
    }

    public String getLastTimeStr() {
        return lastTimeStr;
    }

    public void setLastTimeStr(String lastTimeStr) {
        this.lastTimeStr = lastTimeStr;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public boolean isCalCard() {
        return calCard;
    }

    public void setCalCard(boolean calCard) {
        this.calCard = calCard;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankType() {
        return bankType;
    }

    public void setBankType(String bankType) {
        this.bankType = bankType;
    }

    public String getBankLogo() {
        return bankLogo;
    }

    public void setBankLogo(String bankLogo) {
        this.bankLogo = bankLogo;
    }

    public String getCalFormula() {
        return calFormula;
    }

    public void setCalFormula(String calFormula) {
        this.calFormula = calFormula;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isShowDetail() {
        return showDetail;
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }
}

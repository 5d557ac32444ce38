/*
 * Carries one balance lookup. The caller sets balanceType, accountId and currencyId as the
 * request, and the answer goes back into amount and lastTime on the same object. The ids are
 * primitive longs, so an unset id reads as 0, while amount and lastTime stay null until filled.
 */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 按余额类型取账户余额的请求与结果
 */
public class BizBalanceModelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String balanceType;
    private long accountId;
    private long currencyId;
    private BigDecimal amount;
    private Date lastTime;

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }
}

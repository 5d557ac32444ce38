/*
 * Serializable holder for one volatility request: a price rule id, a market id, a reference date,
 * a list of dates, a strike, a premium setting kept as text, and an amount. It can be filled by
 * the all-argument constructor or by the no-argument constructor followed by setters. Neither path
 * checks or copies its input, so the dates list is shared with the caller.
 */
package kd.tmc.fbp.common.bean.tc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class RateVolInfo implements Serializable{

    private static final long serialVersionUID = 8469901867042733243L;

    private Long priceRuleId;

    private Long marketId;

    private Date refDate;

    private List<Date> dates;

    private BigDecimal strike;

    private String callpremium;

    private BigDecimal amount;

    public Long getPriceRuleId() {
        return priceRuleId;
    }

    public void setPriceRuleId(Long priceRuleId) {
        this.priceRuleId = priceRuleId;
    }

    public Long getMarketId() {
        return marketId;
    }

    public void setMarketId(Long marketId) {
        this.marketId = marketId;
    }

    public Date getRefDate() {
        return refDate;
    }

    public void setRefDate(Date refDate) {
        this.refDate = refDate;
    }

    public List<Date> getDates() {
        return dates;
    }

    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    public BigDecimal getStrike() {
        return strike;
    }

    public void setStrike(BigDecimal strike) {
        this.strike = strike;
    }

    public String getCallpremium() {
        return callpremium;
    }

    public void setCallpremium(String callpremium) {
        this.callpremium = callpremium;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Assigns each argument to its field as given; null values are kept.
     */
    public RateVolInfo(Long priceRuleId, Long marketId, Date refDate, List<Date> dates, BigDecimal strike, String callpremium, BigDecimal amount) {
        this.priceRuleId = priceRuleId;
        this.marketId = marketId;
        this.refDate = refDate;
        this.dates = dates;
        this.strike = strike;
        this.callpremium = callpremium;
        this.amount = amount;
    }

    /**
     * Leaves every field null until a setter is called.
     */
    public RateVolInfo() {

    }

}

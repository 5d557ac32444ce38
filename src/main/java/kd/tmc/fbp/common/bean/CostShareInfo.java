/*
 * Describes one period of a cost share: its start and end dates, day count and daily rate, plus
 * the figures amAmt, ccbAmt, ccbEndAmt, ytm, eiRate, eiInterestAmt and aiInterestAmt. It is a
 * plain serializable holder. Nothing here computes one field from another or checks that days
 * matches the span from startDate to endDate, so whoever fills it owns that consistency.
 */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 费用分摊的一期
 */
public class CostShareInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date startDate;
    private Date endDate;
    /**
     * Defaults to 0 when never set.
     */
    private int days;
    /**
     * dayRate is a double while the other rates and amounts are BigDecimal, so combining them
     * needs an explicit conversion and brings binary floating-point rounding.
     */
    private double dayRate;
    private BigDecimal amAmt;
    private BigDecimal ccbAmt;
    private BigDecimal ccbEndAmt;
    private BigDecimal ytm;
    private BigDecimal eiRate;
    private BigDecimal eiInterestAmt;
    private BigDecimal aiInterestAmt;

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

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public double getDayRate() {
        return dayRate;
    }

    public void setDayRate(double dayRate) {
        this.dayRate = dayRate;
    }

    public BigDecimal getAmAmt() {
        return amAmt;
    }

    public void setAmAmt(BigDecimal amAmt) {
        this.amAmt = amAmt;
    }

    public BigDecimal getCcbAmt() {
        return ccbAmt;
    }

    public void setCcbAmt(BigDecimal ccbAmt) {
        this.ccbAmt = ccbAmt;
    }

    public BigDecimal getCcbEndAmt() {
        return ccbEndAmt;
    }

    public void setCcbEndAmt(BigDecimal ccbEndAmt) {
        this.ccbEndAmt = ccbEndAmt;
    }

    public BigDecimal getYtm() {
        return ytm;
    }

    public void setYtm(BigDecimal ytm) {
        this.ytm = ytm;
    }

    public BigDecimal getEiRate() {
        return eiRate;
    }

    public void setEiRate(BigDecimal eiRate) {
        this.eiRate = eiRate;
    }

    public BigDecimal getEiInterestAmt() {
        return eiInterestAmt;
    }

    public void setEiInterestAmt(BigDecimal eiInterestAmt) {
        this.eiInterestAmt = eiInterestAmt;
    }

    public BigDecimal getAiInterestAmt() {
        return aiInterestAmt;
    }

    public void setAiInterestAmt(BigDecimal aiInterestAmt) {
        this.aiInterestAmt = aiInterestAmt;
    }
}

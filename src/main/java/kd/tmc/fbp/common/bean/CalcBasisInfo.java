/*
 * Holds the figures of an interest basis: the number of days in a period, the basis day count and
 * a basis amount. build() sets only the days and the amount. basisDay is added afterwards through
 * the chained setBasisDay and stays 0 if that call is skipped.
 */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 计息基础：区间天数、年基础天数与年化系数
 */
public class CalcBasisInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int betweenDays;
    private int basisDay;
    private BigDecimal basisAmt;

    public static CalcBasisInfo build(int betweenDays, BigDecimal basisAmt) {
        CalcBasisInfo info = new CalcBasisInfo();
        info.betweenDays = betweenDays;
        info.basisAmt = basisAmt;
        return info;
    }

    public int getBetweenDays() {
        return betweenDays;
    }

    public int getBasisDay() {
        return basisDay;
    }

    public CalcBasisInfo setBasisDay(int basisDay) {
        this.basisDay = basisDay;
        return this;
    }

    public BigDecimal getBasisAmt() {
        return basisAmt;
    }
}

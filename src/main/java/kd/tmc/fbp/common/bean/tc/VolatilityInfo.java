package kd.tmc.fbp.common.bean.tc;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable holder for one volatility point: volatility, strike, delta and premium. It is
 * nested inside ForexVolInfo, and it has no logic.
 */
public class VolatilityInfo implements Serializable {

    /**
     * Fixed serial version, so a serialized ForexVolInfo that contains this object keeps its
     * format across compatible edits.
     */
    private static final long serialVersionUID = 7245904455705846611L;

    private BigDecimal volatility;
    private BigDecimal strike;
    private BigDecimal delta;
    private BigDecimal premium;

    public BigDecimal getVolatility() {
        return volatility;
    }

    public void setVolatility(BigDecimal volatility) {
        this.volatility = volatility;
    }

    public BigDecimal getStrike() {
        return strike;
    }

    public void setStrike(BigDecimal strike) {
        this.strike = strike;
    }

    public BigDecimal getDelta() {
        return delta;
    }

    public void setDelta(BigDecimal delta) {
        this.delta = delta;
    }

    public BigDecimal getPremium() {
        return premium;
    }

    public void setPremium(BigDecimal premium) {
        this.premium = premium;
    }

}

/*
 * Plain holder for four BigDecimal values of one priced point: interest, expected, exercise and
 * present value. It has no logic and does not implement Serializable, unlike the other holders in
 * this package.
 */
package kd.tmc.fbp.common.bean.tc;

import java.math.BigDecimal;

public class TreePriceInfo {

    private BigDecimal interestPrice;
    private BigDecimal expectPrice;
    private BigDecimal exercisePrice;
    private BigDecimal pv;
    public BigDecimal getInterestPrice() {
        return interestPrice;
    }
    public void setInterestPrice(BigDecimal interestPrice) {
        this.interestPrice = interestPrice;
    }
    public BigDecimal getExpectPrice() {
        return expectPrice;
    }
    public void setExpectPrice(BigDecimal expectPrice) {
        this.expectPrice = expectPrice;
    }
    public BigDecimal getExercisePrice() {
        return exercisePrice;
    }
    public void setExercisePrice(BigDecimal exercisePrice) {
        this.exercisePrice = exercisePrice;
    }
    public BigDecimal getPv() {
        return pv;
    }
    public void setPv(BigDecimal pv) {
        this.pv = pv;
    }

}

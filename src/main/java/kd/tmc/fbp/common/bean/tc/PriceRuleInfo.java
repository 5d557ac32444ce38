/*
 * Serializable holder that pairs an array of FX quotes and an array of YieldCurveInfo with an
 * error text. The setters keep the arrays they receive and the getters return the same arrays, so
 * any change made through one reference shows through the other.
 */
package kd.tmc.fbp.common.bean.tc;

import java.io.Serializable;

import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class PriceRuleInfo implements Serializable {

    private static final long serialVersionUID = 449715434085358305L;

    private ForexQuoteInfo[] forexQuote;
    private YieldCurveInfo[] yieldCurve;
    private String err;
    public ForexQuoteInfo[] getForexQuote() {
        return forexQuote;
    }
    public void setForexQuote(ForexQuoteInfo[] forexQuote) {
        this.forexQuote = forexQuote;
    }
    public YieldCurveInfo[] getYieldCurve() {
        return yieldCurve;
    }
    public void setYieldCurve(YieldCurveInfo[] yieldCurve) {
        this.yieldCurve = yieldCurve;
    }
    public String getErr() {
        return err;
    }
    public void setErr(String err) {
        this.err = err;
    }

}

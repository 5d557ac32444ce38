/*
 * Serializable holder for a currency-pair rate record: a date, two rate values, a call/put marker,
 * an interpolation setting and a nested VolatilityInfo. There is no logic; the setters store what
 * they are given and the getters hand back the same references.
 */
package kd.tmc.fbp.common.bean.tc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class ForexVolInfo implements Serializable {

    private static final long serialVersionUID = 1736349233654931532L;
    /**
     * Because the accessors are getCYPair and setCYPair, JavaBeans introspection keeps the
     * property name as "CYPair", since its first two letters are upper case.
     */
    private String CYPair;
    private String callPut;
    private Date date;
    private BigDecimal finalRate;
    private BigDecimal forwardRate;
    /**
     * The accessors are named getInterpolation and setInterpolation, so the bean property is
     * "interpolation" even though the field starts with a capital letter.
     */
    private String Interpolation;
    /**
     * VolatilityInfo is itself Serializable, so the whole object graph can be written out with
     * this record.
     */
    private VolatilityInfo vol;

    public String getCYPair() {
        return CYPair;
    }

    public void setCYPair(String cYPair) {
        CYPair = cYPair;
    }

    public String getCallPut() {
        return callPut;
    }

    public void setCallPut(String callPut) {
        this.callPut = callPut;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BigDecimal getFinalRate() {
        return finalRate;
    }

    public void setFinalRate(BigDecimal finalRate) {
        this.finalRate = finalRate;
    }

    public BigDecimal getForwardRate() {
        return forwardRate;
    }

    public void setForwardRate(BigDecimal forwardRate) {
        this.forwardRate = forwardRate;
    }

    public String getInterpolation() {
        return Interpolation;
    }

    public void setInterpolation(String interpolation) {
        Interpolation = interpolation;
    }

    public VolatilityInfo getVol() {
        return vol;
    }

    public void setVol(VolatilityInfo vol) {
        this.vol = vol;
    }
}

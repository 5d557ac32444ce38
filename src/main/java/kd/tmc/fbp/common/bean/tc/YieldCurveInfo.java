package kd.tmc.fbp.common.bean.tc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;

/**
 * Serializable holder for a yield-curve query and its result. It holds the curve and market ids,
 * curve and return types, reference and future dates, a map from future dates to lists of query
 * dates, and a map from dates to BigDecimal values. The setters store the maps as given, without
 * copying them.
 */
public class YieldCurveInfo implements Serializable {

    private static final long serialVersionUID = -6207496655966300483L;
    private Long yieldCurveId;
    private YieldTypeEnum yieldType;
    private Long marketId;
    private ReturnValTypeEnum valType;
    private Date referDate;
    private Date furDate;
    /**
     * Keys are java.util.Date, whose equals compares exact milliseconds, so a lookup finds an
     * entry only if the key has the same time of day as well as the same calendar day.
     */
    private Map<Date,List<Date>> furDateToQueryDateMap;
    /**
     * Lookups in this map follow the same exact-millisecond matching of Date keys, and a date with
     * no entry gives null from get.
     */
    private Map<Date, BigDecimal> dfMap;

    public Long getYieldCurveId() {
        return yieldCurveId;
    }

    public void setYieldCurveId(Long yieldCurveId) {
        this.yieldCurveId = yieldCurveId;
    }

    public YieldTypeEnum getYieldType() {
        return yieldType;
    }

    public void setYieldType(YieldTypeEnum yieldType) {
        this.yieldType = yieldType;
    }

    public ReturnValTypeEnum getValType() {
        return valType;
    }

    public void setValType(ReturnValTypeEnum valType) {
        this.valType = valType;
    }

    public Date getReferDate() {
        return referDate;
    }

    public void setReferDate(Date referDate) {
        this.referDate = referDate;
    }

    public Date getFurDate() {
        return furDate;
    }

    public void setFurDate(Date furDate) {
        this.furDate = furDate;
    }

    public Map<Date, BigDecimal> getDfMap() {
        return dfMap;
    }

    public void setDfMap(Map<Date, BigDecimal> dfMap) {
        this.dfMap = dfMap;
    }

    public Long getMarketId() {
        return marketId;
    }

    public void setMarketId(Long marketId) {
        this.marketId = marketId;
    }

	public Map<Date, List<Date>> getFurDateToQueryDateMap() {
		return furDateToQueryDateMap;
	}

	public void setFurDateToQueryDateMap(Map<Date, List<Date>> furDateToQueryDateMap) {
		this.furDateToQueryDateMap = furDateToQueryDateMap;
	}

}

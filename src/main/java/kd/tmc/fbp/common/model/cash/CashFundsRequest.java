/*
 * Serializable request bean for funds data. It carries an algorithm key, organization ids, a query
 * date, an include-last-year flag, an organization view id and a base currency id, each held and
 * returned as given.
 */
package kd.tmc.fbp.common.model.cash;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 资金头寸取数请求
 */
public class CashFundsRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String algoKey;
    /**
     * The list is stored and returned by reference, so changes the caller makes after setting it
     * show through.
     */
    private List<Long> orgIds;
    private Date queryDate;
    /**
     * A boxed Boolean, so besides true and false it reads null when never set.
     */
    private Boolean includeLastYear;
    private Long orgViewId;
    private Long baseCurrency;

    public String getAlgoKey() {
        return algoKey;
    }

    public void setAlgoKey(String algoKey) {
        this.algoKey = algoKey;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Boolean getIncludeLastYear() {
        return includeLastYear;
    }

    public void setIncludeLastYear(Boolean includeLastYear) {
        this.includeLastYear = includeLastYear;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(Long baseCurrency) {
        this.baseCurrency = baseCurrency;
    }
}

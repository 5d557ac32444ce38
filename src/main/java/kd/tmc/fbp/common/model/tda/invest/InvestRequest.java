/*
 * Carries the inputs of an investment query as a mutable bean: an algorithm key, a query date,
 * base currency and org view ids, untyped date rows, a main ORM filter and a deposit filter.
 * Fields are assigned and returned as given, with no validation or copying, so later changes to
 * the list or to either filter show through.
 */
package kd.tmc.fbp.common.model.tda.invest;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class InvestRequest {

    private String algoKey;

    private Date queryDate;

    private Long baseCurrency;

    private Long orgViewId;

    private List<Object[]> dateList;

    private QFilter filter;

    /**
     * A condition kept apart from filter; after the no-argument constructor it stays null until
     * setDepositFilter is called.
     */
    private QFilter depositFilter;

    public InvestRequest() {}

    /**
     * The only full constructor takes both filters at once; either one may be passed as null.
     */
    public InvestRequest(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId,
        List<Object[]> dateList, QFilter filter, QFilter depositFilter) {
        this.algoKey = algoKey;
        this.queryDate = queryDate;
        this.baseCurrency = baseCurrency;
        this.orgViewId = orgViewId;
        this.dateList = dateList;
        this.filter = filter;
        this.depositFilter = depositFilter;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public void setAlgoKey(String algoKey) {
        this.algoKey = algoKey;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Long getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(Long baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public List<Object[]> getDateList() {
        return dateList;
    }

    public void setDateList(List<Object[]> dateList) {
        this.dateList = dateList;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getDepositFilter() {
        return depositFilter;
    }

    public void setDepositFilter(QFilter depositFilter) {
        this.depositFilter = depositFilter;
    }

}

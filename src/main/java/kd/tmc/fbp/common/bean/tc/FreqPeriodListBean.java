/*
 * Splits a date range into consecutive payment periods at a fixed frequency and stores each
 * period's raw and holiday-adjusted start and end dates. The constructor stores its inputs and
 * then builds the period list, so every instance is complete once created. locatePeriod then picks
 * the periods that cover a given date range. The useAjd flag decides, through getPeriodStartDate
 * and getPeriodEndDate, whether that lookup compares adjusted or raw dates.
 */
package kd.tmc.fbp.common.bean.tc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;

public class FreqPeriodListBean implements Serializable {

    private Date startDate;
    private Date endDate;
    private boolean isStub;
    private boolean isStubFront;
    private Date firstRegularDate;
    private Date lastRegularEndDate;

    private PayFrequeEnum freqEnum;
    private AdjustMethodEnum adjustMethodEnum;
    private DynamicObjectCollection wc;

    /**
     * Read only by getPeriodStartDate and getPeriodEndDate, so it changes how locatePeriod matches
     * dates but not which periods are built.
     */
    private boolean useAjd = false;

    private List<FreqPeriodBean> periods = new ArrayList<>(10);

    /**
     * @param startDate 起始日
     * @param endDate 结束日
     * @param isStub 是否零头段
     * @param isStubFront 是否前段补零头
     * @param firstRegularDate 第一段利息起始日
     * @param lastRegularEndDate 最后一段利息结束日
     * @param freqEnum 频率
     * @param adjustMethodEnum 调整方法
     * @param wc 节假日对象
     * @param useAjd 是否使用调整后日期
     */
    public FreqPeriodListBean(Date startDate, Date endDate, boolean isStub, boolean isStubFront,
            Date firstRegularDate, Date lastRegularEndDate, PayFrequeEnum freqEnum, AdjustMethodEnum adjustMethodEnum, DynamicObjectCollection wc,
            boolean useAjd) {
        super();
        this.startDate = startDate;
        this.endDate = endDate;
        this.isStub = isStub;
        this.isStubFront = isStubFront;
        this.firstRegularDate = firstRegularDate;
        this.lastRegularEndDate = lastRegularEndDate;
        this.freqEnum = freqEnum;
        this.adjustMethodEnum = adjustMethodEnum;
        this.wc = wc;
        this.useAjd = useAjd;
        // Called last because it reads every field set above; it fills periods once, and nothing
        // rebuilds them later.
        generatePeriods();
    }

    /**
     * Builds the boundary dates backward from an anchor date, then pairs each neighbouring pair of
     * dates into a period. The first boundary always falls strictly before startDate, so the first
     * period can lie wholly before the range. Example, with steps of one quarter: startDate Jan 1
     * and endDate Jul 1 give Oct 1, Jan 1, Apr 1, Jul 1, which makes three periods.
     */
    private void generatePeriods() {

        LinkedList<Date> linkedDates = new LinkedList<>();
        Date baseDate = endDate;
        // For a stub at the back, regular dates step forward from lastRegularEndDate until one is
        // on or after endDate. With lastRegularEndDate Apr 1, endDate Jun 1 and quarterly steps,
        // this adds only Jul 1, so the last period ends after endDate.
        if(isStub && !isStubFront) {
            Date forwardDate = this.lastRegularEndDate;
            do {
                forwardDate = PayFrequeEnum.getNextDateByPayfreq(forwardDate, this.freqEnum);
                linkedDates.addLast(forwardDate);
            } while (forwardDate.before(endDate));
            baseDate = this.lastRegularEndDate;
        }

        linkedDates.addFirst(baseDate);

        Date prevDate = baseDate;
        do {
            prevDate = PayFrequeEnum.getLastDateByPayfreq(prevDate, freqEnum);
            // The loop continues while a date is still on or after startDate, so a date equal to
            // startDate is kept and one more step back is added before it stops.
            linkedDates.addFirst(prevDate);
        } while (prevDate.compareTo(startDate)>=0);

        List<Date> unadjustDates = new ArrayList<>(linkedDates.size());
        unadjustDates.addAll(linkedDates);

        // Each period gets both raw boundaries and the boundaries adjusted by the holiday
        // collection and adjustment method.
        for(int i=0; i<unadjustDates.size()-1; i++) {
            FreqPeriodBean p = FreqPeriodBean.of(unadjustDates.get(i), unadjustDates.get(i+1),
                    TradeBusinessHelper.callAdjustSettleDate(wc, unadjustDates.get(i), adjustMethodEnum),
                    TradeBusinessHelper.callAdjustSettleDate(wc, unadjustDates.get(i+1), adjustMethodEnum));
            periods.add(p);
        }

    }

    public Date getPeriodStartDate(FreqPeriodBean period) {
        if(useAjd)
            return period.getAdjStartDate();
        return period.getStartDate();
    }

    public Date getPeriodEndDate(FreqPeriodBean period) {
        if(useAjd)
            return period.getAdjEndDate();
        return period.getEndDate();
    }

    /**
     * These parameters hide the fields of the same name. The method returns the periods that
     * overlap the given range, starting with the period that contains startDate (start <=
     * startDate < end). Example: with periods Jan–Apr, Apr–Jul and Jul–Oct, the range Feb 15 to
     * May 1 returns the first two. If no period contains startDate, the result is empty. If no
     * period reaches endDate, every period from the first match to the end of the list is
     * returned.
     */
    public List<FreqPeriodBean> locatePeriod(Date startDate, Date endDate){
        List<FreqPeriodBean> result = new ArrayList<>();
        FreqPeriodBean firstPeriod = null;
        for(int i=0; i<periods.size(); i++) {
            FreqPeriodBean period = periods.get(i);
            if(firstPeriod == null
                    && getPeriodStartDate(period).compareTo(startDate) <= 0
                    && getPeriodEndDate(period).compareTo(startDate) > 0) {
                // first
                result.add(period);
                // When the first match already reaches endDate, that single period is the whole
                // answer.
                if(getPeriodEndDate(period).compareTo(endDate) >= 0) {
                    // end
                    break;
                }
                firstPeriod = period;
            }else if(firstPeriod != null && getPeriodStartDate(period).compareTo(endDate) < 0 && getPeriodEndDate(period).compareTo(endDate) >= 0) {
                // last
                result.add(period);
                break;
            }else {
                if(firstPeriod != null)
                    result.add(period);
            }
        }
        return result;
    }

    public Date getFirstRegularDate() {
        return firstRegularDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isStub() {
        return isStub;
    }

    public boolean isStubFront() {
        return isStubFront;
    }

    public Date getLastRegularEndDate() {
        return lastRegularEndDate;
    }

    public PayFrequeEnum getFreqEnum() {
        return freqEnum;
    }

    public AdjustMethodEnum getAdjustMethodEnum() {
        return adjustMethodEnum;
    }

    public DynamicObjectCollection getWc() {
        return wc;
    }
}

/*
 * Builds cost amortization schedules and totals the fee amounts behind them. A date range is first
 * trimmed by the head/tail inclusion rule, then split into periods by share frequency. Each period
 * then gets either a day-proportional share of the amount (straight-line) or an effective-interest
 * share. For the effective-interest share, getCostShareInfo sets each period's contractual
 * interest, and calculateYtm bisects a yield until the carrying balance, rolled forward from
 * initCcbAmt, ends at the amount. The CostShareInfo objects are changed in place and returned;
 * dealCurrencyTailDiff can then round them and push the rounding remainder onto the last period.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.bean.CostShareInfo;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.ShareFrequencyEnum;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 费用分摊 服务类
 */
public class CostShareServiceHelper {

    /**
     * Upper end of the bisection bracket for the yield; the search never leaves [minYtm, maxYtm].
     */
    private final static BigDecimal maxYtm = new BigDecimal("0.5");
    private final static BigDecimal minYtm = new BigDecimal("-0.5");
    /**
     * Bisection attempts allowed before calculateYtm gives up with an error.
     */
    private final static int maxCount = 200;


    /**
     * Returns an empty list when there are no periods or the amount is empty. initCcbAmt and
     * loanRate are read only by the interest path.
     */
    public static List<CostShareInfo> getCostShareList(List<Pair<Date, Date>> dateList, BigDecimal amount, BigDecimal initCcbAmt,
                                                       BigDecimal loanRate, BasisEnum basisEnum, int amtPrecision, String shareType){
        if (dateList.size() == 0 || EmptyUtil.isEmpty(amount)) {
            return new ArrayList<CostShareInfo>();
        }
        // The constant's value is compared against shareType, so a null shareType does not throw
        // and falls through to straight-line.
        if (ShareTypeEnum.INTEREST.getValue().equals(shareType)) {
            // 生成摊销信息（收益率计算）
            return getCostShareInfoList(dateList, amount, initCcbAmt, loanRate, basisEnum, amtPrecision);
        } else{
            // 生成摊销信息（直线法）
            return getContShareListByStraight(dateList, amount, basisEnum, amtPrecision);
        }
    }

    /**
     * 处理尾差
     * @param infos
     * @param feeAmount
     * @param amtPrecision
     * @return
     */
    public static List<CostShareInfo> dealCurrencyTailDiff(List<CostShareInfo> infos, BigDecimal feeAmount, int amtPrecision){

        // An empty or null list is returned unchanged, with nothing rounded.
        if(EmptyUtil.isEmpty(infos) || infos.size() == 0){
            return infos;
        }
        BigDecimal feeAmountSum = BigDecimal.ZERO;
        for (CostShareInfo info : infos) {
            // Each amount is rounded HALF_UP to amtPrecision before it is summed, so the sum
            // reflects the rounded figures; a null becomes zero.
            info.setEiInterestAmt(info.getEiInterestAmt() != null ? info.getEiInterestAmt().setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO);
            info.setAiInterestAmt(info.getAiInterestAmt() != null ? info.getAiInterestAmt().setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO);
            info.setAmAmt(info.getAmAmt() != null ? info.getAmAmt().setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO);
            feeAmountSum = feeAmountSum.add(info.getAmAmt());
        }
        // Whatever the rounded periods miss or overshoot goes to the last period. Example: fee
        // 100.00 over three periods of 33.333... rounds to 33.33 each, summing to 99.99; the
        // difference of 0.01 makes the last period 33.34.
        BigDecimal diffAmt = feeAmount.subtract(feeAmountSum);
        CostShareInfo costShareInfo = infos.get(infos.size() - 1);
        costShareInfo.setAmAmt(costShareInfo.getAmAmt().add(diffAmt));
        return infos;
    }

    /**
     * 根据计算基准3个分摊频率获取每期的实际利息和带入法分摊利息
     * @param dateList
     * @param amount 本金
     * @param initCcbAmt 余额
     * @param loanRate 贷款年利率
     * @param basisEnum 计算基础
     * @param amtPrecision  金额精度
     * @return
     */
    public static List<CostShareInfo> getCostShareInfoList(List<Pair<Date, Date>> dateList , BigDecimal amount, BigDecimal initCcbAmt,
                                                           BigDecimal loanRate, BasisEnum basisEnum, int amtPrecision){
        // 获取带入法每期利息
        List<CostShareInfo> costShareInfos = getCostShareInfo(dateList, amount, loanRate, basisEnum);
        // calculateYtm fills in the yield-based fields on the same objects and returns that same
        // list.
        return calculateYtm(costShareInfos, initCcbAmt, amount, amtPrecision);
    }

    /**
     *
     * @param dateList 日期集合
     * @param amount 本金
     * @param basisEnum 分摊基准
     * @param amtPrecision  计价金额精度
     * @return
     */
    public static List<CostShareInfo> getContShareListByStraight(List<Pair<Date, Date>> dateList, BigDecimal amount, BasisEnum basisEnum, int amtPrecision){

        // Needs at least one period, because get(0) throws on an empty list; getCostShareList
        // guards this, but direct callers must too.
        Date startDate = dateList.get(0).getLeft();
        Date endDate = dateList.get(dateList.size() - 1).getRight();
        // 计算总天数
        int sumDates = TermHelper.getBasis_BetweenDay(startDate, DateUtils.getNextDay(endDate,1), basisEnum, null);
        List<CostShareInfo> costShareInfos = new ArrayList<>(dateList.size());
        CostShareInfo info = null;
        for (Pair<Date, Date> datePair : dateList) {
            info = new CostShareInfo();
            info.setStartDate(datePair.getLeft());
            info.setEndDate(datePair.getRight());

            // 计算每期天数
            int diffDays = TermHelper.getBasis_BetweenDay(datePair.getLeft(), DateUtils.getNextDay(datePair.getRight(),1), basisEnum, null);
            info.setDays(diffDays);
            // Share = amount × periodDays / totalDays at 11 decimals; rounding to currency
            // precision is left to dealCurrencyTailDiff. Example: 1200 over periods of 31 and 29
            // days (60 in total) gives 620 and 580. A zero total day count throws
            // ArithmeticException.
            BigDecimal amt = amount.multiply(BigDecimal.valueOf(diffDays)).divide(BigDecimal.valueOf(sumDates), 11, RoundingMode.HALF_UP);
            info.setAmAmt(amt);
            // In the straight-line path the closing balance field holds only the period's own
            // share, not a running balance, and the yield is zero.
            info.setCcbEndAmt(amt);
            info.setYtm(BigDecimal.ZERO);
            costShareInfos.add(info);
        }
        return costShareInfos;
    }

    /**
     * 二分法求收益率
     * @param infos
     * @param initCcbAmt
     * @param amount
     * @param amtPrecision
     * @return
     */
    public static List<CostShareInfo> calculateYtm (List<CostShareInfo> infos, BigDecimal initCcbAmt, BigDecimal amount, int amtPrecision){
        // The first guess is 0.25, half of maxYtm, not the midpoint of the bracket. Halving by 2
        // always terminates, so divide without a scale is exact here.
        BigDecimal ytm = maxYtm.divide(new BigDecimal("2"));
        BigDecimal minYtmTemp = minYtm;
        BigDecimal maxYtmTemp = maxYtm;
        // The tolerance is one tenth of the smallest currency unit, for example 0.001 at precision
        // 2.
        BigDecimal minAmt = getMinAmt(amtPrecision);
        boolean isSuccess = false;
        for (int i = 0; i < maxCount; i++) {
            // Every evaluation rewrites the fields of all periods, so after the loop they hold the
            // values of the last yield tried.
            BigDecimal ccbEndAmt = getCcbEndAmt(infos, initCcbAmt, ytm);
            // Converged once the final carrying balance is within the tolerance of the target
            // amount.
            if(ccbEndAmt.subtract(amount).abs().compareTo(minAmt) <= 0){
                isSuccess = true;
                break;
            }
            // A final balance that is too large lowers the upper bound to the current yield;
            // otherwise the yield becomes the lower bound. Example: at 0.25 a balance that is too
            // large gives the bracket [-0.5, 0.25], so the next guess is -0.125.
            boolean isLarger = ccbEndAmt.compareTo(amount) > 0;

            minYtmTemp = isLarger ? minYtmTemp : ytm;
            maxYtmTemp = isLarger ? ytm : maxYtmTemp;

            ytm = minYtmTemp.add(maxYtmTemp).divide(new BigDecimal("2"));
        }
        // Reaching maxCount attempts without convergence raises a localized KDBizException instead
        // of returning a schedule that does not balance.
        if(!isSuccess){
            throw new KDBizException(ResManager.loadKDString("超过最大迭代次数，计算失败。",
                    "CostShareServiceHelper_0", "tmc-fbp-common"));
        }

        // The returned periods carry the values computed for the converged yield.
        return infos;
    }

    /**
     * Rolls the carrying balance across the periods. Each period opens at the previous close.
     * Effective interest is opening × dayRate × ytm, amortization is effective interest minus
     * contractual interest, and the close is opening plus amortization. Example: opening 95,
     * dayRate 0.5, ytm 0.1 gives interest 4.75; with contractual interest 2.5 the amortization is
     * 2.25 and the close is 97.25. Needs dayRate and aiInterestAmt already set by
     * getCostShareInfo.
     */
    private static BigDecimal getCcbEndAmt(List<CostShareInfo> infos, BigDecimal initCcbAmt, BigDecimal ytm){
        // 摊销余额
        BigDecimal ccbEndAmt = initCcbAmt;
        for (CostShareInfo info : infos) {
            info.setCcbAmt(ccbEndAmt);
            info.setYtm(ytm);
            // dayRate is stored as a double, and new BigDecimal(double) keeps its full binary
            // expansion, so it is cut to 11 places before use.
            info.setEiRate(new BigDecimal(info.getDayRate()).setScale(11, RoundingMode.HALF_UP).multiply(ytm));
            info.setEiInterestAmt(info.getCcbAmt().multiply(info.getEiRate()));
            info.setAmAmt(info.getEiInterestAmt().subtract(info.getAiInterestAmt()));
            ccbEndAmt = info.getCcbAmt().add(info.getAmAmt().setScale(11, RoundingMode.HALF_UP));
            info.setCcbEndAmt(ccbEndAmt);
        }
        return ccbEndAmt;
    }

    /**
     * Moves 1 left by precision + 1 places: precision 2 gives 0.001, precision 0 gives 0.1.
     */
    private static BigDecimal getMinAmt(int amtPrecision){
        return BigDecimal.ONE.movePointLeft(amtPrecision + 1);
    }

    /**
     * 生成摊销信息
     * @param dateList
     * @param amount
     * @param loanrate
     * @param basisEnum
     * @return
     */
    public static List<CostShareInfo> getCostShareInfo(List<Pair<Date, Date>> dateList, BigDecimal amount,
                                                BigDecimal loanrate, BasisEnum basisEnum){
        // A null basis falls back to Actual_actual; the caller's variable is not affected.
        if(basisEnum == null) {
            basisEnum = BasisEnum.Actual_actual;
        }
        List<CostShareInfo> infos = new ArrayList<>(dateList.size());
        // Caches the year length per calendar year of a period's start date, so every period
        // starting in the same year uses the value computed for the first of them.
        Map<Integer, Integer> yearMap = new HashMap<>();
        CostShareInfo info = null;

        for(Pair<Date, Date> date : dateList){
            info = new CostShareInfo();
            info.setStartDate(date.getLeft());
            info.setEndDate(date.getRight());
            // Inclusive period end, so the day after it is passed, as in the straight-line path.
            int diffDays = TermHelper.getBasis_BetweenDay(date.getLeft(), DateUtils.getNextDay(date.getRight(), 1), basisEnum,null);
            info.setDays(diffDays);

            int year = DateUtils.getYear(date.getLeft());
            Integer yearDays = yearMap.get(year);
            if(EmptyUtil.isEmpty(yearDays)){
                // 按年缓存年天数
                yearDays = TermHelper.getBasis_YearDay(date.getLeft(), date.getLeft(), basisEnum);
                yearMap.put(year, yearDays);
            }

            // The fraction is computed in double arithmetic, so it has double precision. Example:
            // 31 days in a 365-day year gives about 0.0849315.
            BigDecimal dayRate = BigDecimal.valueOf((double) diffDays / yearDays);
            info.setDayRate(dayRate.doubleValue());
            // Contractual interest = principal × annual rate × year fraction at 11 decimals.
            // Example: 1000 × 0.05 × 0.5 = 25.
            info.setAiInterestAmt(amount.multiply(loanrate).multiply(dayRate).setScale(11, RoundingMode.HALF_UP));
            infos.add(info);
        }
        return infos;
    }

    /**
     * 根据参数获取分摊日期集合
     * @param factory
     * @param startDate
     * @param endDate
     * @param shareFrequency
     * @return
     */
    public static List<Pair<Date, Date>> getDateList(DynamicObject factory, Date startDate, Date endDate,
                                                     String shareFrequency){
        // 计算开始结束日期是否包头包尾
        IntHTRuleEnum intHTRule = getIntHTRule(factory);
        // The endpoints are adjusted first, then split by frequency; each resulting boundary is
        // then passed through DateUtils.getDataFormat with true.
        Pair<Date, Date> beginAndEndDate = getBeginAndEndDate(intHTRule, startDate, endDate);
        List<Pair<Date, Date>> datePeriod = getDatePeriod(beginAndEndDate, shareFrequency);
        List<Pair<Date, Date>> datePairs = new ArrayList<>();
        // An unrecognised frequency makes getDatePeriod return null, which ends up here as an
        // empty list.
        if (datePeriod == null) {
            return datePairs;
        }
        datePeriod.forEach(date -> datePairs.add(Pair.of(DateUtils.getDataFormat(date.getLeft(), true),
                DateUtils.getDataFormat(date.getRight(), true))));
        return datePairs;
    }

    /**
     * Same as the other overload, but the head/tail rule code is passed in directly rather than
     * read from the factory object.
     */
    public static List<Pair<Date, Date>> getDateList(String intHeadTailRule, Date startDate, Date endDate,
                                                     String shareFrequency){
        // 计算开始结束日期是否包头包尾
        IntHTRuleEnum intHTRule = getIntHTRule(intHeadTailRule);
        Pair<Date, Date> beginAndEndDate = getBeginAndEndDate(intHTRule, startDate, endDate);
        List<Pair<Date, Date>> datePeriod = getDatePeriod(beginAndEndDate, shareFrequency);
        List<Pair<Date, Date>> datePairs = new ArrayList<>();
        if (datePeriod == null) {
            return datePairs;
        }
        datePeriod.forEach(date -> datePairs.add(Pair.of(DateUtils.getDataFormat(date.getLeft(), true),
                DateUtils.getDataFormat(date.getRight(), true))));
        return datePairs;
    }

    private static IntHTRuleEnum getIntHTRule(DynamicObject factory){
        // Defaults to head-inclusive, tail-exclusive. A present field value must exactly match an
        // IntHTRuleEnum constant name, or valueOf throws IllegalArgumentException.
        IntHTRuleEnum intHTRule = IntHTRuleEnum.headnotail;
        if(EmptyUtil.isNoEmpty(factory)){
            intHTRule = IntHTRuleEnum.valueOf(factory.getString("intheadtailrule"));
        }
        return intHTRule;
    }

    /**
     * The same default and name matching as the DynamicObject overload, applied to a raw code.
     */
    private static IntHTRuleEnum getIntHTRule(String intHeadTailRule){
        IntHTRuleEnum intHTRule = IntHTRuleEnum.headnotail;
        if(EmptyUtil.isNoEmpty(intHeadTailRule)){
            intHTRule = IntHTRuleEnum.valueOf(intHeadTailRule);
        }
        return intHTRule;
    }

    /**
     * 根据包头包尾规则，生成start与end
     * @param ruleEnum 包头包尾规则
     * @param startDate 起算日
     * @param endDate 结束日
     * @return start与end
     */
    private static Pair<Date, Date> getBeginAndEndDate(IntHTRuleEnum ruleEnum, Date startDate, Date endDate){
        // Excluding the head moves the start forward one day, and excluding the tail moves the end
        // back one day; any other rule leaves both dates as given. Example: with headnotail, a
        // range ending on the 1st of a month now ends on the last day of the month before.
        switch (ruleEnum){
            // 包头不包尾
            case headnotail:
                endDate = DateUtils.getLastDay(endDate, 1);
                break;
            // 不包头不包尾
            case noheadnotail:
                startDate = DateUtils.getNextDay(startDate, 1);
                endDate = DateUtils.getLastDay(endDate, 1);
                break;
            // 不包头包尾
            case noheadtail:
                startDate = DateUtils.getNextDay(startDate, 1);
                break;
            default:
                break;
        }
        return Pair.of(startDate, endDate);
    }


    /**
     * 根据分摊频率生成日期对
     * @param beginAndEndDate
     * @param shareFrequency
     * @return
     */
    public static List<Pair<Date, Date>> getDatePeriod(Pair<Date, Date> beginAndEndDate, String shareFrequency){
        // Dispatches to the splitter for the frequency; each splitter returns consecutive
        // inclusive periods covering start to end.
        ShareFrequencyEnum shareEnum = ShareFrequencyEnum.getEnum(shareFrequency);
        switch (shareEnum){
            case DAY:
                return getPeriodListByDay(beginAndEndDate.getLeft(), beginAndEndDate.getRight());
            case MONTH:
                return getPeriodListByMonth(beginAndEndDate.getLeft(), beginAndEndDate.getRight());
            case QUARTER:
                return getPeriodListByQuarter(beginAndEndDate.getLeft(), beginAndEndDate.getRight());
            case HALFYEAR:
                return getPeriodListByHalfYear(beginAndEndDate.getLeft(), beginAndEndDate.getRight());
            case YEAR:
                return getPeriodListByYear(beginAndEndDate.getLeft(), beginAndEndDate.getRight());
            default:
                return null;
        }
    }

    /**
     * 按年-摊销生成日
     * @param startDate
     * @param endDate
     * @return
     */
    private static List<Pair<Date, Date>> getPeriodListByYear(Date startDate, Date endDate){
        // Every year but the last yields start to the last day of that year, and the next year
        // starts the day after; the last year ends at endDate. Example: a range from mid-March to
        // June two years later gives three periods.
        int startYear = DateUtils.getYear(startDate);
        int endYear = DateUtils.getYear(endDate);
        Date endYearDateTemp;
        List<Pair<Date, Date>> dateList = new ArrayList<>();
        while(startYear <= endYear){
            endYearDateTemp = DateUtils.getLastYearDate(startDate);
            if(startYear == endYear){
                dateList.add(Pair.of(startDate, endDate));
            } else{
                dateList.add(Pair.of(startDate, endYearDateTemp));
                startDate = DateUtils.getNextDay(endYearDateTemp, 1);
            }
            startYear++;
        }
        return dateList;
    }


    /**
     * 按半年-摊销生成日
     * @param startDate
     * @param endDate
     * @return
     */
    private static List<Pair<Date, Date>> getPeriodListByHalfYear(Date startDate, Date endDate){
        // Cuts the range at each year end first, then splits each yearly slice again at mid-year.
        int startYear = DateUtils.getYear(startDate);
        int endYear = DateUtils.getYear(endDate);
        Date endYearDateTemp;
        List<Pair<Date,Date>> dateList = new ArrayList<>();
        while(startYear <= endYear){
            if(startYear < endYear){
                endYearDateTemp = DateUtils.getLastYearDate(startDate);
                getPeriodHalfYear(dateList, startDate, endYearDateTemp, startYear);
                startDate = DateUtils.getNextDay(endYearDateTemp, 1);
            } else{
                getPeriodHalfYear(dateList, startDate, endDate, startYear);
            }
            startYear++;
        }
        return dateList;
    }


    /**
     * 按半年-摊销生成日
     * @param dateList
     * @param startDate
     * @param endDate
     * @param startYear
     */
    private static void getPeriodHalfYear(List<Pair<Date, Date>> dateList, Date startDate, Date endDate, int startYear){
        // The mid-year cut is the day before 1 July of that year. If it falls within the slice,
        // the slice becomes up to two periods, the second only when the slice runs past it;
        // otherwise the slice stays one period.
        Date halfYearLastDay = DateUtils.getLastDay(DateUtils.getAppointDay(startYear, 7, 1), 1);
        if (halfYearLastDay.compareTo(startDate) >= 0 && halfYearLastDay.compareTo(endDate) <= 0){
            if(halfYearLastDay.compareTo(startDate) >= 0 && halfYearLastDay.compareTo(endDate) <= 0){
                dateList.add(Pair.of(startDate, halfYearLastDay));
                if(halfYearLastDay.compareTo(endDate) < 0){
                    dateList.add(Pair.of(DateUtils.getNextDay(halfYearLastDay, 1), endDate));
                }
            }
        } else {
            dateList.add(Pair.of(startDate, endDate));
        }
    }


    /**
     * 按季度-摊销生成日
     * @param startDate
     * @param endDate
     * @return
     */
    private static List<Pair<Date,Date>> getPeriodListByQuarter(Date startDate, Date endDate){
        // Quarters run from the start quarter to 4 in every year but the last, and to the end
        // quarter in the last year.
        int startMonth = DateUtils.getMonth(startDate);
        int endMonth = DateUtils.getMonth(endDate);
        int startYear = DateUtils.getYear(startDate);
        int endYear = DateUtils.getYear(endDate);
        int startSeason = DateUtils.getSeason(startMonth - 1);
        int endSeason = DateUtils.getSeason(endMonth - 1);
        List<Pair<Date, Date>> dateList = new ArrayList<>();
        while (startYear <= endYear){
            if(startYear < endYear){
                // In an earlier year, endYear differs from that year's quarter dates, so no
                // quarter is clamped to endDate.
                getPeriodQuarter(dateList, startDate, endDate, startSeason, 4, endYear);
            } else {
                getPeriodQuarter(dateList, startDate, endDate, startSeason, endSeason, endYear);
            }
            startYear++;
            // Each later year restarts at quarter 1 from 1 January.
            startSeason = 1;
            startDate = DateUtils.getAppointDay(startYear,1,1);
        }
        return dateList;
    }

    /**
     * 季度摊销生成日
     * @param dateList
     * @param startDate
     * @param endDate
     * @param startSeason
     * @param endSeason
     * @param endYear
     */
    private static void getPeriodQuarter(List<Pair<Date, Date>> dateList,Date startDate, Date endDate,
                                  int startSeason, int endSeason, int endYear){
        // Each period ends at the last day of its quarter; only the final quarter of the end year
        // is clamped to endDate. The next period starts at the first day of the quarter holding
        // the following month.
        while(startSeason <= endSeason){
            Date lastSeasonDate = DateUtils.getLastSeasonDate(startDate);
            int year = DateUtils.getYear(lastSeasonDate);
            if(startSeason == endSeason && endYear == year){
                dateList.add(Pair.of(startDate, lastSeasonDate.compareTo(endDate) > 0 ? endDate : lastSeasonDate));
            } else {
                dateList.add(Pair.of(startDate, lastSeasonDate));
            }
            startDate = DateUtils.getFirstSeasonDate(DateUtils.getNextMonth(lastSeasonDate, 1));
            startSeason++;
        }

    }

    /**
     * 按月摊销生成日期
     * @param startDate
     * @param endDate
     * @return
     */
    private static List<Pair<Date,Date>> getPeriodListByMonth(Date startDate, Date endDate){
        // Months run from the start month to 12 in every year but the last, then to the end month;
        // each later year restarts at January 1st.
        List<Pair<Date, Date>> dateList = new ArrayList<>();
        int startYear = DateUtils.getYear(startDate);
        int endYear = DateUtils.getYear(endDate);
        int startMonth = DateUtils.getMonth(startDate);
        int endMonth = DateUtils.getMonth(endDate);

        while(startYear <= endYear){
            if(startYear < endYear){
                monthPeriod(dateList, startMonth, 12, startDate, endDate, endYear);
                startMonth = 1;
            } else {
                monthPeriod(dateList, startMonth, endMonth, startDate, endDate, endYear);
            }
            startYear++;
            startDate = DateUtils.getAppointDay(startYear, startMonth, 1);
        }
        return dateList;
    }

    private static void monthPeriod(List<Pair<Date, Date>> dateList, int startMonth, int endMonth,
                             Date startDate,Date endDate, int endYear){
        while(startMonth <= endMonth){
            Date endDateTemp = DateUtils.getMaxMonthDate(startDate);
            int endTempYear = DateUtils.getYear(endDateTemp);
            // The last month ends at endDate when its month end is on or after endDate, and the
            // loop stops there.
            if(startMonth == endMonth && endYear == endTempYear && endDateTemp.compareTo(endDate) >= 0){
                dateList.add(Pair.of(startDate, endDate));
                break;
            } else{
                // Any other month runs to its month end, and the next starts the day after.
                dateList.add(Pair.of(startDate, endDateTemp));
                startDate = DateUtils.getNextDay(endDateTemp, 1);
            }
            startMonth++;
        }
    }

    /**
     * 摊销生成按日日期
     */
    private static List<Pair<Date, Date>> getPeriodListByDay(Date startDate, Date endDate){
        // Adds a single-day pair for each day before endDate, then one final pair ending at
        // endDate. When the start is not before the end, the loop adds nothing and only that final
        // pair is returned.
        List<Pair<Date, Date>> dateList = new ArrayList<>();
        while(startDate.compareTo(endDate) < 0){
            dateList.add(Pair.of(startDate, startDate));
            startDate = DateUtils.getNextDay(startDate, 1);
        }
        dateList.add(Pair.of(startDate, endDate));
        return dateList;
    }

    /**
     * Selects audited fee bills whose entries reference any of the given source bill ids and whose
     * share type is interest or straight-line, reading the bill currency and each entry's detail
     * amount.
     */
    public static DynamicObjectCollection getFeeBills(Set<Long> billIds){
        QFilter filter = new QFilter("entry.srcbillid", "in", billIds)
                .and(new QFilter("sharetype", "in", new Object[]{ShareTypeEnum.INTEREST.getValue(), ShareTypeEnum.STRAIGHT.getValue()}))
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return QueryServiceHelper.query("cfm_feebill",
                "id,currency,sharetype,entry.feedetailamt", new QFilter[]{filter});
    }

    /**
     * 查询实际费用总金额
     * @param orgId 业务单元
     * @param bizCurrency 业务币种
     * @param dataSource 数据来源，cfm-提款，其他-发行
     * @return
     */
    public static BigDecimal getFeeAmount(Long billId, Long orgId, Long bizCurrency, String dataSource){
        // Sums the fee detail amounts converted into bizCurrency. With no matching bills, zero is
        // returned without rounding.
        DynamicObjectCollection feeBills = getFeeBills(Collections.singleton(billId));
        BigDecimal totalAmt = BigDecimal.ZERO;
        if (EmptyUtil.isEmpty(feeBills)) {
            return totalAmt;
        }
        String tipName = ResManager.loadKDString("发行", "CostShareServiceHelper_1",
                "tmc-fbp-common");
        // The data source only changes the wording of the missing-rate error message.
        if ("cfm".equals(dataSource)) {
            tipName = ResManager.loadKDString("提款", "CostShareServiceHelper_2",
                    "tmc-fbp-common");
        }
        // 按费用币种缓存汇率
        Map<Long,BigDecimal> rateMap = new HashMap<>();
        // The business currency supplies both the rounding precision of the total and the name
        // used in the error message.
        DynamicObject bizCurrencyObj = TmcDataServiceHelper.loadSingleFromCache(bizCurrency,
                "bd_currency", "id,amtprecision,name");
        for (DynamicObject feeBill : feeBills) {
            BigDecimal rate = BigDecimal.ONE;
            BigDecimal payAmt = feeBill.getBigDecimal("entry.feedetailamt");
            Long currencyId = feeBill.getLong("currency");
            // Amounts already in the business currency keep a rate of 1. Rates for other
            // currencies are cached per fee currency, so each is looked up once per call.
            if(!currencyId.equals(bizCurrency)){
                // 将不同的费用币种，转化为本金币种。查找汇率，进行币种转换
                rate = rateMap.get(currencyId);
                if(EmptyUtil.isEmpty(rate)){
                    rate = getRate(orgId, currencyId, bizCurrency);
                    // A missing rate stops the whole calculation with an error naming both
                    // currencies.
                    if (rate == null) {
                        DynamicObject feeCurrencyObj = TmcDataServiceHelper.loadSingleFromCache(currencyId,
                                "bd_currency", "id,name");
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                "费用币种转换%1$s币种时，汇率表中不存在%2$s兑%3$s的汇率，请先录入汇率。",
                                "CostShareServiceHelper_3", "tmc-fbp-common"),
                                tipName, feeCurrencyObj.getString("name"),
                                bizCurrencyObj.getString("name")));
                    }
                    rateMap.put(currencyId, rate);
                }
            }
            // The rate is requested from fee currency to business currency, so multiplying
            // converts each amount into the business currency.
            totalAmt = totalAmt.add(payAmt.multiply(rate));
        }
        // Rounded HALF_UP to the business currency's amount precision.
        return totalAmt.setScale(bizCurrencyObj.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * 计算 实际费用总成本
     * @param feeAmount
     * @param pubAmt
     * @param tickAmt
     * @param amount
     * @return
     */
    public static BigDecimal getActFeeTotalAmt(BigDecimal feeAmount, BigDecimal pubAmt,
                                         BigDecimal tickAmt, BigDecimal amount) {
        // Total cost = fee + amount × (1 − pubAmt / tickAmt). Example: fee 10, pubAmt 98, tickAmt
        // 100, amount 1000 gives a ratio of 0.98 and 10 + 1000 × 0.02 = 30. A zero tickAmt throws
        // ArithmeticException.
        BigDecimal rate = pubAmt.divide(tickAmt, 11, RoundingMode.HALF_UP);
        return feeAmount.add(amount.multiply(BigDecimal.ONE.subtract(rate)));
    }

    private static BigDecimal getRate(Long orgId, Long sCurrencyId, Long tCurrencyId) {
        // 查询标准汇率表
        Long standardExRateTableId = TmcBusinessBaseHelper.getExchageTableId(orgId);
        if (EmptyUtil.isNoEmpty(standardExRateTableId)) {
            // 查询两个币种在标准汇率表下的汇率
            return BaseDataServiceHelper.getExchangeRate(standardExRateTableId, sCurrencyId, tCurrencyId, new Date());
        }
        return null;
    }
}

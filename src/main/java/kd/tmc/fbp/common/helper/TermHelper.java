/*
 * Provides the term and day-count arithmetic behind interest calculation: parsing, checking and
 * formatting terms written as y/m/d strings such as "1y6m", moving dates by such terms, and
 * counting days and year-basis days under each BasisEnum convention. getBaseBasisInfo is the
 * central path. For Actual_actual and ISDA_Actual_365 it cuts the period into pieces, each with
 * one year basis (split at anniversaries of the interest start date or at 1 January), and sums
 * days over basis per piece. Every other convention is one getBasis_BetweenDay count divided by
 * one getBasis_YearDay value. The work-calendar settlement methods only forward to
 * WorkCalendarAdjustHelper, and every method is static with no shared mutable state; most term
 * methods go through getYMD, which throws TmcBizException on text that does not fit the pattern.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.tmc.fbp.common.bean.CalcBasisInfo;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The KSObject and KSMethod annotations mark this class and the tagged methods for the platform's
 * script package.
 */
@KSObject
public class TermHelper {

    /**
     * Unit letters of the term format; getYMD both splits them off the digits and uses them as the
     * keys of the map it returns.
     */
    public static final String YEAR = "y";
    public static final String MONTH = "m";
    public static final String DAY = "d";

    /**
     * 返回期限，结束日期<开始日期时置为0，返回字符串；y**m**d格式
     * @param startDate
     * @param endDate
     * @return
     */
    @KSMethod
    public static String callTermLargeEqualZore(Date startDate, Date endDate) {

        // 计算间隔 y**m**d
        String term = DateUtils.getDiff_ymd(startDate, endDate);

        // 间隔如果是负数，置为0
        if (term.startsWith("-")) {
            // Any difference text starting with a minus, meaning endDate lies before startDate,
            // collapses to a zero-day term; otherwise the DateUtils text is returned as is.
            term = "0d" ;
        }

        return term;
    }

    /**
     * 计算指定计息/结息日期，结算日期所延期的天数
     *
     * @param workCalendars 工作日的日历id
     * @param bizDate       计息/结息日期
     * @param settleDate    结算日期
     * @return
     */
    public static int callSettleDelayDay(DynamicObjectCollection workCalendars, Date bizDate, Date settleDate) {
        // Pure delegation to WorkCalendarAdjustHelper, like the other work-calendar methods below;
        // how non-working days are treated is decided there.
        return WorkCalendarAdjustHelper.callSettleDelayDay(workCalendars, bizDate, settleDate);
    }

    /**
     * 根据计息/结息日期和延期天数，获取结算日期
     *
     * @param workCalendars 工作日的日历id
     * @param date          计息/结息日期
     * @param settleDelay   结息日期所延迟的天数
     * @return
     */
    public static Date callSettleDelayDate(DynamicObjectCollection workCalendars, Date date, int settleDelay) {
        return WorkCalendarAdjustHelper.callSettleDelayDate(workCalendars, date, settleDelay);
    }

    /**
     * 根据日期返回基准日。
     *
     * @param workCalendars 工作日的日历id。
     * @param date          计算日期
     * @param settleDelay   延迟的天数
     * @return
     */
    public static Date callBasicSettleDelayDate(DynamicObjectCollection workCalendars, Date date, int settleDelay) {
        return WorkCalendarAdjustHelper.callBasicSettleDelayDate(workCalendars, date, settleDelay);
    }

    /**
     * 根据工作日历、指定日期、调整方式返回调整后的工作日
     *
     * @param workCalendars 工作日历
     * @param date          指定日期
     * @param adjustMethod  调整方式
     */
    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, AdjustMethodEnum adjustMethod) {
        return WorkCalendarAdjustHelper.callAdjustSettleDate(workCalendars, date, adjustMethod);
    }

    /**
     * Overload taking the calendar as a date-to-working-flag map instead of calendar objects; the
     * adjustment itself is done by WorkCalendarAdjustHelper.
     */
    public static Date callAdjustSettleDate(Map<Date, Boolean> workCalendarMap, Date date, AdjustMethodEnum adjustMethod) {
        return WorkCalendarAdjustHelper.callAdjustSettleDate(workCalendarMap, date, adjustMethod);
    }

    /**
     * 根据计息日期，返回从beginDate到endDate计息时间范围内的计息日历及结息日期
     *
     * @param workCalendarMap
     * @param beginDate
     * @param endDate
     * @param adjustMethod
     * @return
     */
    public static Map<Date, Date> callAdjustSettleDate(Map<Date, Boolean> workCalendarMap, Date beginDate, Date endDate, AdjustMethodEnum adjustMethod) {
        return WorkCalendarAdjustHelper.callAdjustSettleDate(workCalendarMap, beginDate, endDate, adjustMethod);
    }

    /**
     * Reads the same date-to-working-flag map form used by the map-based callAdjustSettleDate
     * overloads.
     */
    public static boolean isWorkDay(Map<Date, Boolean> workCalendarMap, Date date) {
        return WorkCalendarAdjustHelper.isWorkDay(workCalendarMap, date);
    }

    /**
     * 计算结息日。先延期，后调整 <br/>
     *
     * @param workCalendars 工作日历
     * @param date          指定日期
     * @param settleDelay   结息日期所延迟的天数
     * @param adjustMethod  调整方式
     * @return
     */
    public static Date callDelayAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, int settleDelay, AdjustMethodEnum adjustMethod) {
        return WorkCalendarAdjustHelper.callDelayAdjustSettleDate(workCalendars, date, settleDelay, adjustMethod);
    }

    /**
     * 返回年基础天数
     *
     * @param year
     * @param basisEnum
     * @return
     */
    @Deprecated
    @KSMethod
    public static int getBasis_YearDay(int year, BasisEnum basisEnum) {
        // Leap handling here depends on the calendar year alone. Actual_actual and ISDA_Actual_365
        // give 366 for 2024 and 365 for 2023, the 360-day styles give 360 and BUS_252 gives 252.
        // Any convention not listed, such as ICMA_Actual_actual, falls back to 365.
        switch (basisEnum) {
            // {实际/实际}
            case Actual_actual:
            case ISDA_Actual_365:
                return DateUtils.isLeapYear(year) ? 366 : 365;
            // {实际天数/360}
            case Actual_360:
            case BMA_30_360:
            case ISDA_30_360:// 30/360(ISDA)
            case DEP_30_360:// {天数/360 (存款)}
            case SIA_30_360:// 30/360
            case European_30_360:// 30E/360
            case ICMA_30_360:
            case ICMA_Actual_360:
                return 360;
            // {实际/365}
            case Actual_365:
            case Japanese_Actual_365:
            case ICMA_Actual_365:
                return 365;
            // {实际/252}
            case BUS_252:
                return 252;
            default:
                return 365;
        }
    }

    /**
     * 返回年基础天数，闰年按具体天数
     *
     * @param startIntDate
     * @param beginDate
     * @param basisEnum
     * @return
     */
    public static int getBasis_YearDay(Date startIntDate, Date beginDate, BasisEnum basisEnum) {
        // Only the first two cases read the dates. Actual_actual measures the anniversary year of
        // startIntDate that contains beginDate. ISDA_Actual_365 tests whether the anchor date's
        // own year is a leap year. Both fall back to beginDate when startIntDate is null, and the
        // remaining conventions return the same constants as the year-only overload.
        switch (basisEnum) {
            case Actual_actual:
                return getActBasisYearDay(startIntDate != null ? startIntDate : beginDate, beginDate);
            case ISDA_Actual_365:
                return DateUtils.isLeapYear(DateUtils.getYear(startIntDate != null ? startIntDate : beginDate)) ? 366 : 365;
            case ISDA_30_360:// 30/360(ISDA)
                return 360;
            // {实际天数/360}
            case Actual_360:
            case SIA_30_360:// 30/360
            case BMA_30_360:
            case European_30_360:// 30E/360
            case DEP_30_360:// {天数/360 (存款)}
            case ICMA_30_360:
            case ICMA_Actual_360:
                return 360;
            // {实际/365}
            case Actual_365:
            case Japanese_Actual_365:
            case ICMA_Actual_365:
                return 365;
            // {实际/252}
            case BUS_252:
                return 252;
            default:
                return 365;
        }
    }

    /**
     * 针对 实际/实际 ，需要闰年具体天数
     *
     * @param startIntDate
     * @param beginDate
     * @return
     */
    private static int getActBasisYearDay(Date startIntDate, Date beginDate) {
        // Steps forward one year at a time from startIntDate until the window [start, start + 1
        // year) contains beginDate. For startIntDate 2023-03-01 and beginDate 2024-05-10, the
        // window moves once, to 2024-03-01..2025-03-01. If beginDate is before startIntDate, the
        // loop never runs and the first window is used. The basis is DateUtils.getDiffDays over
        // the chosen window, less one.
        Date endIntDate = DateUtils.getNextYear(startIntDate, 1);
        while (beginDate.compareTo(endIntDate) >= 0) {
            startIntDate = endIntDate;
            endIntDate = DateUtils.getNextYear(endIntDate, 1);
        }
        return DateUtils.getDiffDays(startIntDate, endIntDate) - 1;
    }

    /**
     * 按惯例指定的期限基础日
     *
     * @param startDate
     * @param endDate
     * @param basisEnum
     * @return
     */
    public static int getBasis_BetweenDay(Date startDate, Date endDate, BasisEnum basisEnum, DynamicObject[] workCalendars) {
        // Breaks both dates into year, zero-based month (January is 0, so February is 1), day and
        // month length. The 30/360 rules below adjust the days and then combine them as endDay -
        // startDay + 30 * months + 360 * years.
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        int startYear = start.get(Calendar.YEAR);
        int startMonth = start.get(Calendar.MONTH);
        int startDay = start.get(Calendar.DAY_OF_MONTH);
        int maxDayStart = start.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        int endYear = end.get(Calendar.YEAR);
        int endMonth = end.get(Calendar.MONTH);
        int endDay = end.get(Calendar.DAY_OF_MONTH);
        int maxDayEnd = end.getActualMaximum(Calendar.DAY_OF_MONTH);
        // years and months may be negative individually. For 2023-11-15 to 2024-02-15, years is 1
        // and months is -9, giving 15 - 15 - 270 + 360 = 90.
        int years = endYear - startYear;
        int months = endMonth - startMonth;
        switch (basisEnum) {
            // {实际/实际}
            case Actual_actual:
            case ISDA_Actual_365:
                // {实际天数/360}
            case Actual_360:
                // {实际/365}
            case Actual_365:
            case ICMA_Actual_actual:
                // The actual-day conventions, ICMA_Actual_actual included, use the plain
                // millisecond day difference; their year basis is applied separately by the
                // caller.
                return getDiffDays(startDate, endDate);
            // {30/360,类似欧洲债券计算方法}
            case SIA_30_360:// 30/360
                // 起息日与到期日均为二月最后一天时，将到期日算至30日；
                if (startMonth == 1 && startDay == maxDayStart && endMonth == 1 && endDay == maxDayEnd) {
                    endDay = 30;
                }
                // 若起息日为当月最后一天，则将起息日算至30日；
                if (startDay == maxDayStart) {
                    startDay = 30;
                }
                // 若到期日为31日，同时起息日为30日，则将到期日算至30日，
                // 反之则到期日仍为31日；
                if (endDay == 31 && startDay == 30) {
                    endDay = 30;
                }
                return endDay - startDay + 30 * months + 360 * years;
            // {30/360,类似欧洲债券计算方法}
            case BMA_30_360:
                // 若起息日为当月最后一天，则将起息日算至30日；
                if (startDay == maxDayStart) {
                    startDay = 30;
                }
                // 若到期日为31日，同时起息日为30日，则将到期日算至30日，
                // 反之则到期日仍为31日；
                if (endDay == 31 && startDay == 30) {
                    endDay = 30;
                }
                return endDay - startDay + 30 * months + 360 * years;
            // 1. {30/360,在ISDA协议下,ISDA转换规则}
            case ISDA_30_360:
                // Only a literal 31st is treated as month end here. A start on 28 or 29 February
                // keeps its day, unlike the SIA and BMA cases.
                if (startDay == 31) {
                    startDay = 30;
                }
                if (endDay == 31 && startDay == 30) {
                    endDay = 30;
                }
                return endDay - startDay + 30 * months + 360 * years;
            // 2. {30/360,欧洲债券计算方法}
            case European_30_360:
                // Each 31st becomes 30 on its own, whatever the other date is. 2024-01-15 to
                // 2024-03-31 gives 30 - 15 + 60 = 75.
                if (startDay == 31) {
                    startDay = 30;
                }
                if (endDay == 31) {
                    endDay = 30;
                }
                return endDay - startDay + 30 * months + 360 * years;
            // {30/360,存款计算方法}
            case DEP_30_360:// {天数/360 (存款)}
                return getBasisDaysByDeposit(startDate, endDate);
            // {实际/365,类似欧洲债券计算方法}
            case Japanese_Actual_365:
                // Takes actual days and subtracts one for every 29 February lying in the period,
                // with both end dates counted as inside. 2024-01-01 to 2024-12-31 gives 365 - 1 =
                // 364.
                int days = getDiffDays(start.getTime(), end.getTime());
                // 区间内各年份的2月29日
                for (int year = startYear; year <= endYear; year++) {
                    // startDate is passed as the base date, so the built 29 February carries
                    // startDate's time of day when it is compared with the range.
                    days = getDaysByLeapYear(year, startDate, startDate, endDate, days);
                }
                return days;
            // {实际/252,类似欧洲债券计算方法}
            case BUS_252:
                return getBasisDaysByBus252(workCalendars, start, end);
            default:
                return getDiffDays(startDate, endDate);
        }
    }

    /**
     * A non-leap year returns days unchanged. Otherwise the method builds 29 February of that year
     * and subtracts one when the date is neither before rangeStart nor after rangeEnd.
     */
    private static int getDaysByLeapYear(int year, Date baseDate, Date rangeStart, Date rangeEnd, int days) {
        if (DateUtils.isLeapYear(year)) {
            Calendar leap = Calendar.getInstance();
            leap.setTime(baseDate);
            leap.set(Calendar.YEAR, year);
            leap.set(Calendar.MONTH, Calendar.FEBRUARY);
            leap.set(Calendar.DAY_OF_MONTH, 29);
            if (!(leap.getTime().before(rangeStart) || leap.getTime().after(rangeEnd))) {
                days -= 1;
            }
        }
        return days;
    }

    /**
     * Collects fbasedataid_id from each non-null calendar entry; a null array gives an empty id
     * list. The working days are then counted from start up to DateUtils.getLastDay(end, 1). The
     * empty Long array only supplies the array type for toArray.
     */
    private static int getBasisDaysByBus252(DynamicObject[] workCalendars, Calendar start, Calendar end) {
        List<Long> ids = new ArrayList<>(16);
        Long[] calendarIds = {};
        if (workCalendars != null) {
            for (DynamicObject wc : workCalendars) {
                if (wc != null) {
                    ids.add(wc.getLong("fbasedataid_id"));
                }
            }
        }
        return WorkCalendarHelper.getWorkDayCount(ids.toArray(calendarIds), start.getTime(), DateUtils.getLastDay(end.getTime(), 1));
    }

    /**
     * Rebuilds days on a 360-day year from the calendar y/m/d difference. A difference of 1y2m5d
     * gives 5 + 30 * 2 + 360 = 425. If the difference text does not fit the term pattern, for
     * example a negative one, getYMD throws.
     */
    private static int getBasisDaysByDeposit(Date startDate, Date endDate) {
        String term = DateUtils.getDiff_ymd(startDate, endDate);
        Map<String, Integer> ymd = getYMD(term);
        int years = ymd.get(YEAR);
        int months = ymd.get(MONTH);
        int days = ymd.get(DAY);
        return days + 30 * months + 360 * years;
    }

    /**
     * 相差天数
     *
     * @param beginDate
     * @param endDate
     * @return
     */
    @KSMethod
    public static int getDiffDays(Date beginDate, Date endDate) {
        // Both dates are required. A reversed range gives a negative count, and the division
        // truncates toward zero, so 36 hours counts as 1 and -36 hours as -1.
        if (beginDate == null || endDate == null) {
            throw new IllegalArgumentException("getDiffDays param is null!");
        }
        // The subtraction is done in long, and the divisor 86,400,000 fits in int, so only the
        // final cast narrows.
        long diff = (endDate.getTime() - beginDate.getTime()) / (1000 * 60 * 60 * 24);
        return (int) diff;
    }

    /**
     * 返回指定日期之间的基础天数和计息金额
     *
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @param basisEnum   计息基础
     * @param workCalendars 工作日历id
     * @return
     */
    public static CalcBasisInfo getBaseBasisInfo(Date startDate, Date endDate, BasisEnum basisEnum, DynamicObject[] workCalendars) {
        // Uses the period's own start as the interest start date, so Actual_actual anniversaries
        // are counted from startDate.
        return getBaseBasisInfo(startDate, endDate, basisEnum, startDate, workCalendars);
    }

    /**
     * 返回指定日期之间的基础天数和计息金额
     *
     * @param startDate    开始日期
     * @param endDate      结束日期
     * @param basisEnum    计息基础
     * @param startIntDate 计息开始日期
     * @param workCalendars  工作日历id
     * @return
     */
    public static CalcBasisInfo getBaseBasisInfo(Date startDate, Date endDate, BasisEnum basisEnum, Date startIntDate, DynamicObject[] workCalendars) {
        // Only these two conventions take the split path, where each piece may have its own year
        // basis. All others fall through to one day count over one basis, so ICMA_Actual_actual
        // ends up as actual days over 365.
        switch (basisEnum) {
            case Actual_actual:
                return getBaseBasisActActByStartIntDate(startDate, endDate, basisEnum, startIntDate);
            case ISDA_Actual_365:
                return getBaseBasisAct0Act(startDate, endDate);
        }
        int betweenDays = getBasis_BetweenDay(startDate, endDate, basisEnum, workCalendars);
        // Only basisEnum affects this value here, because the two conventions whose basis depends
        // on the dates have already returned above.
        int yearDay = getBasis_YearDay(startDate, endDate, basisEnum);
        // The year fraction is kept to 20 decimal places with HALF_UP rounding. For example, 90
        // days on a 360 basis gives 0.25.
        BigDecimal amount = new BigDecimal(betweenDays).divide(new BigDecimal(yearDay), 20, RoundingMode.HALF_UP);
        return CalcBasisInfo.build(betweenDays, amount).setBasisDay(yearDay);
    }

    /**
     * Starts with the whole period as one detail and splits it at anniversaries of startIntDate
     * where the basis changes. If startIntDate is null, the detail stays unsplit and
     * getBasis_YearDay anchors on startDate.
     */
    private static CalcBasisInfo getBaseBasisActActByStartIntDate(Date startDate, Date endDate, BasisEnum basisEnum, Date startIntDate) {
        // 按利息支付日外推天数
        IntBillDetailInfo detailInfo = new IntBillDetailInfo();
        detailInfo.setBeginDate(startDate);
        detailInfo.setEndDate(endDate);
        List<IntBillDetailInfo> details = splitByStartIntDate(Collections.singletonList(detailInfo), startIntDate, basisEnum);
        return getCalcBasisInfo(startDate, endDate, basisEnum, startIntDate, details);
    }

    /**
     * With one piece, the result is plain days over the basis for startDate. With several, each
     * piece's fraction uses that piece's stored basisDay, the fractions are summed, and the
     * reported basisDay is the last piece's. An empty list yields 0 days, a zero amount and a
     * basis of 365.
     */
    private static CalcBasisInfo getCalcBasisInfo(Date startDate, Date endDate, BasisEnum basisEnum, Date startIntDate, List<IntBillDetailInfo> details) {
        int betweenDays = 0;
        int basisDay = 365;
        BigDecimal intAmount = BigDecimal.ZERO;
        if (details.size() == 1) {
            betweenDays = getDiffDays(startDate, endDate);
            basisDay = getBasis_YearDay(startIntDate, startDate, basisEnum);
            intAmount = new BigDecimal(betweenDays).divide(new BigDecimal(basisDay), 20, RoundingMode.HALF_UP);
        } else {
            int size = details.size();
            int diffDays;
            for (int i = 0; i < size; i++) {
                IntBillDetailInfo detail = details.get(i);
                basisDay = detail.getBasisDay();
                // 最后一段使用本类的天数差计算，其余段使用 DateUtils 的天数差
                if (i == size - 1) {
                    diffDays = getDiffDays(detail.getBeginDate(), detail.getEndDate());
                } else {
                    diffDays = DateUtils.getDiffDays(detail.getBeginDate(), detail.getEndDate());
                }
                betweenDays += diffDays;
                // Example for ISDA_Actual_365 over 2023-12-01 to 2024-02-01: the last piece,
                // 2024-01-01 to 2024-02-01, adds 31 / 366 to the 2023 piece's fraction over 365.
                intAmount = intAmount.add(new BigDecimal(diffDays).divide(new BigDecimal(basisDay), 20, RoundingMode.HALF_UP));
            }
        }

        return CalcBasisInfo.build(betweenDays, intAmount).setBasisDay(basisDay);
    }

    /**
     * Shortcut returning only the year fraction, anchored on startDate like the four-argument
     * getBaseBasisInfo.
     */
    public static BigDecimal getBaseBasis(Date startDate, Date endDate, BasisEnum basisEnum, DynamicObject[] workCalendars) {
        CalcBasisInfo calcBasisInfo = getBaseBasisInfo(startDate, endDate, basisEnum, startDate, workCalendars);
        return calcBasisInfo.getBasisAmt();
    }

    /**
     * Splits at 1 January wherever the year length changes. startDate is passed as the anchor, so
     * a single unsplit piece gets the leap status of startDate's year.
     */
    private static CalcBasisInfo getBaseBasisAct0Act(Date startDate, Date endDate) {
        IntBillDetailInfo detailInfo = new IntBillDetailInfo();
        detailInfo.setBeginDate(startDate);
        detailInfo.setEndDate(endDate);
        List<IntBillDetailInfo> details = splitByLeapYear(Collections.singletonList(detailInfo), BasisEnum.ISDA_Actual_365);
        return getCalcBasisInfo(startDate, endDate, BasisEnum.ISDA_Actual_365, startDate, details);
    }

    /**
     * 正则匹配
     * @param value 需要匹配的值
     * @return
     */
    public static Matcher getMatcher(String value) {
        // y**m**d (**代表数字) 其中的**是数字
        String pattern = "([0-9]{1,}y)?([0-9]{1,}m)?([0-9]{1,}d)?";
        // Every group is optional and the units must come in y, m, d order, so "1y6m" and "15d"
        // match but "6m1y" and "-1m" do not. The pattern is compiled again on each call.
        Pattern compiled = Pattern.compile(pattern);
        return compiled.matcher(value);
    }

    /**
     * 判断值是否是符合 y**m**d 的数字型
     *
     * @param value 需要匹配的值
     * @return
     */
    public static boolean isRightFormat(IDataModel model, IFormView view, String value) {
        // Shows the first failure through the view and returns false; model is not read. Limits
        // apply to each unit separately, so 100y11m passes. Parsing into BigDecimal lets a digit
        // run too long for int still be compared instead of throwing.
        Matcher matcher = getMatcher(value);
        if (matcher.matches() == false) {
            view.showErrorNotification(ResManager.loadKDString("日期间隔格式不正确:**y**m**d。", "TermUtils_0", "tmc-fbp-common", new Object[0]));
            return false;
        }
        BigDecimal year = Constants.ZERO;
        BigDecimal month = Constants.ZERO;
        BigDecimal day = Constants.ZERO;
        String group1 = matcher.group(1);
        if (!EmptyUtil.isEmpty(group1))
        {
            // Splitting on the unit letter drops the suffix, so "12y" becomes "12".
            year = new BigDecimal(group1.split(YEAR)[0]);
            if (year.compareTo(Constants.ONE_HUNDRED) > 0) {
                view.showErrorNotification(ResManager.loadKDString("期限不能大于100y", "TermUtils_1", "tmc-fbp-common", new Object[0]));
                return false;
            }
        }
        String group2 = matcher.group(2);
        if (!EmptyUtil.isEmpty(group2))
        {
            month = new BigDecimal(group2.split(MONTH)[0]);
            // 1200 months is 100 twelve-month years, and 36600 days below is 100 times 366.
            if (month.compareTo(new BigDecimal(1200)) > 0) {
                view.showErrorNotification(ResManager.loadKDString("期限不能大于1200m", "TermUtils_2", "tmc-fbp-common", new Object[0]));
                return false;
            }
        }
        String group3 = matcher.group(3);
        if (!EmptyUtil.isEmpty(group3))
        {
            day = new BigDecimal(group3.split(DAY)[0]);
            if (day.compareTo(new BigDecimal(36600)) > 0) {
                view.showErrorNotification(ResManager.loadKDString("期限不能大于36600d", "TermUtils_3", "tmc-fbp-common", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 解析 y**m**d 形式的时间间隔，返回年、月、日
     *
     * @param value
     * @return
     */
    @KSMethod
    public static Map<String, Integer> getYMD(String value) {

        // Trimming tolerates surrounding spaces but not inner ones, and a null value throws
        // NullPointerException. Missing units default to 0, and a number beyond int range throws
        // NumberFormatException.
        Matcher matcher = getMatcher(value.trim());
        int year = 0;
        int month = 0;
        int day = 0;
        if (matcher.matches()) {
            String group1 = matcher.group(1);
            if (!EmptyUtil.isEmpty(group1)) {
                year = Integer.parseInt(group1.split(YEAR)[0]);
            }
            String group2 = matcher.group(2);
            if (!EmptyUtil.isEmpty(group2)) {
                month = Integer.parseInt(group2.split(MONTH)[0]);
            }
            String group3 = matcher.group(3);
            if (!EmptyUtil.isEmpty(group3)) {
                day = Integer.parseInt(group3.split(DAY)[0]);
            }

            Map<String, Integer> result = new HashMap<>();
            result.put(YEAR, year);
            result.put(MONTH, month);
            result.put(DAY, day);
            return result;
        }
        // Reached for any text outside the pattern, including a term with a minus sign.
        throw new TmcBizException(TmcErrorCode.COMMON,
                new Object[]{ResManager.loadKDString("时间间隔格式有误", "TermUtils_4", "tmc-fbp-common", new Object[0])});
    }

    /**
     * 将时间间隔转换为月份表示的期间,会舍去天数
     *
     * @param value
     * @return
     */
    public static int transToMonth(String value) {
        // Days are dropped rather than converted, so "1y2m20d" gives 14.
        Map<String, Integer> result = getYMD(value);
        int month = result.get(MONTH);
        int year = result.get(YEAR);
        return year * 12 + month;
    }

    /**
     * 通过数字表示的 年月日 获得 y**m**d表示的字符串
     *
     * @param year
     * @param month
     * @param day
     */
    public static String getFormatStr(int year, int month, int day) {
        // Zero units are left out, so (1, 0, 5) gives "1y5d" and (0, 0, 0) gives a blank string.
        // Negative numbers are written with their sign, and such text no longer matches
        // getMatcher.
        StringBuilder str = new StringBuilder();
        if(year != 0){
            str.append(year).append("y");
        }
        if(month != 0){
            str.append(month).append("m");
        }
        if(day != 0){
            str.append(day).append("d");
        }
        return str.toString();
    }

    /**
     * 根据以y**m**d形式表示的期限和基准日，求到期日
     *
     * @param value
     * @param basedate
     * @return
     */
    public static Date getDateByBaseDate4ymd(String value, Date basedate) {
        // Adds years, then months, then days, with Calendar clamping to month end at each step.
        // From 2024-01-31, "1y1m" gives 2025-02-28 and "1m1d" gives 2024-03-01.
        Map<String, Integer> ymd = getYMD(value);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(basedate);
        calendar.add(Calendar.YEAR, ymd.get(YEAR));
        calendar.add(Calendar.MONTH, ymd.get(MONTH));
        calendar.add(Calendar.DATE, ymd.get(DAY));
        return calendar.getTime();
    }

    /**
     * 根据以y**m**d形式表示的期限和基准日，求上一个日期
     *
     * @param value
     * @param basedate
     * @return
     */
    public static Date getLastDateByBaseDate4ymd(String value, Date basedate) {
        // Subtracts in the same order, so it does not always undo the forward method. 2024-03-31
        // minus "1m" gives 2024-02-29, and adding "1m" back gives 2024-03-29.
        Map<String, Integer> ymd = getYMD(value);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(basedate);
        calendar.add(Calendar.YEAR, -ymd.get(YEAR));
        calendar.add(Calendar.MONTH, -ymd.get(MONTH));
        calendar.add(Calendar.DATE, -ymd.get(DAY));
        return calendar.getTime();
    }

    /**
     * 根据以y**m**d形式表示的期限和基准日，求下一个日期
     *
     * @param value
     * @param basedate
     * @return
     */
    public static Date getNextDateByBaseDate4ymd(String value, Date basedate) {
        // Same computation as getDateByBaseDate4ymd.
        Map<String, Integer> ymd = getYMD(value);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(basedate);
        calendar.add(Calendar.YEAR, ymd.get(YEAR));
        calendar.add(Calendar.MONTH, ymd.get(MONTH));
        calendar.add(Calendar.DATE, ymd.get(DAY));
        return calendar.getTime();
    }

    /**
     * 根据当前日期和期限得到下一个结息日
     */
    public static Date getDateByTerm(String termStr, Date date) {

        // The next date is the base date plus one full term; no work-calendar adjustment is
        // applied here.
        return TermHelper.getNextDateByBaseDate4ymd(termStr, date);
    }

    /**
     * 获取结息间隔
     *
     * @return
     */
    public static String getIntervalByTerm(String termStr) {
        // Any day part wins, so "1y5d" gives "1d". Otherwise 1 or 2 months give "1m" and 3 to 5
        // months give "3m". Everything else gives "6m", including pure years such as "1y", 6 or
        // more months, or an all-zero term.
        Map<String, Integer> ymd = getYMD(termStr);
        if (EmptyUtil.isNoEmpty(ymd.get(DAY)) && ymd.get(DAY) != 0) {
            return "1d";
        } else if (EmptyUtil.isNoEmpty(ymd.get(MONTH)) && ymd.get(MONTH) != 0 && ymd.get(MONTH) < 3) {
            return "1m";
        } else if (EmptyUtil.isNoEmpty(ymd.get(MONTH)) && ymd.get(MONTH) != 0 && (ymd.get(MONTH) >= 3) && (ymd.get(MONTH) < 6)) {
            return "3m";
        } else {
            return "6m";
        }
    }

    /**
     * 求期限
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static String getTerm_ymd(Date startDate, Date endDate) {
        // Unlike callTermLargeEqualZore, a negative difference is passed back unchanged.
        return DateUtils.getDiff_ymd(startDate, endDate);
    }

    /**
     * 若计息期间跨越平年与闰年，则在年初拆分为基础天数不同的区间
     * 
     * @param detailList
     * @return
     */
    public static List<IntBillDetailInfo> splitByLeapYear(List<IntBillDetailInfo> detailList, BasisEnum basisEnum) {
        // The input list itself is returned when EmptyUtil considers it empty.
        if (EmptyUtil.isEmpty(detailList)) {
            return detailList;
        }
        // Pieces are keyed by end date in a TreeMap, so the output comes back sorted by end date.
        // Among inputs sharing an end date only the first is kept, and a later piece with the same
        // end replaces the earlier one.
        TreeMap<Date, IntBillDetailInfo> detailInfoMap = new TreeMap<>(
                detailList.stream().collect(Collectors.toMap(IntBillDetailInfo::getEndDate, r -> r, (r1, r2) -> r1)));
        for (IntBillDetailInfo detailInfo : detailList) {
            LocalDate startLocalDate = DateUtils.date2LocalDate(detailInfo.getBeginDate());
            LocalDate endLocalDate = DateUtils.date2LocalDate(detailInfo.getEndDate());
            // The loop jumps to 1 January of each following year and splits only where a year's
            // length differs from the year before. For 2023-12-01 to 2024-02-01, the first pass
            // stays in 365. The second reaches 2024-01-01, emits 2023-12-01..2023-12-31 on basis
            // 365 and starts a new stretch. Consecutive years of equal length, such as 2022 and
            // 2023, stay as one piece.
            int basisDay = startLocalDate.lengthOfYear();
            LocalDate tmpLocalDate = startLocalDate;
            while (startLocalDate.compareTo(endLocalDate) < 0) {
                if (startLocalDate.lengthOfYear() != basisDay) {
                    // 拆分区间
                    IntBillDetailInfo addDetailInfo = new IntBillDetailInfo();
                    addDetailInfo.setBeginDate(DateUtils.localDate2Date(tmpLocalDate));
                    addDetailInfo.setEndDate(DateUtils.localDate2Date(startLocalDate.minusDays(1)));
                    addDetailInfo.setPrinciple(detailInfo.getPrinciple());
                    addDetailInfo.setRate(detailInfo.getRate());
                    addDetailInfo.setBasisDay(tmpLocalDate.lengthOfYear());
                    detailInfoMap.put(addDetailInfo.getEndDate(), addDetailInfo);
                    tmpLocalDate = startLocalDate;
                }
                startLocalDate = LocalDate.of(startLocalDate.getYear(), 1, 1);
                basisDay = startLocalDate.lengthOfYear();
                startLocalDate = startLocalDate.plusYears(1);
            }
            // The original detail is changed in place to become the final stretch, with its begin
            // date and basisDay overwritten.
            if (tmpLocalDate.compareTo(endLocalDate) <= 0) {
                detailInfo.setBeginDate(DateUtils.localDate2Date(tmpLocalDate));
                detailInfo.setBasisDay(tmpLocalDate.lengthOfYear());
                detailInfoMap.put(detailInfo.getEndDate(), detailInfo);
            }
        }
        return new ArrayList<>(detailInfoMap.values());
    }

    /**
     * Changes the given detail in place. Each anniversary of startIntDate up to the detail's end
     * is checked against the piece it falls into. That piece is cut there only when the basis for
     * the anniversary's year differs from the basis for the piece's begin date.
     */
    public static List<IntBillDetailInfo> splitByStartIntDate(IntBillDetailInfo intBillDtailInfo,Date startIntDate,BasisEnum basisEnum){
        TreeMap<Date, IntBillDetailInfo> detailInfoMap = new TreeMap<>();
        intBillDtailInfo.setBasisDay(getBasis_YearDay(startIntDate, intBillDtailInfo.getBeginDate(), basisEnum));
        detailInfoMap.put(intBillDtailInfo.getEndDate(), intBillDtailInfo);
        Date tmpStartIntDate = startIntDate;
        Date endDate = intBillDtailInfo.getEndDate();
        Map.Entry<Date, IntBillDetailInfo> detailEntry;
        IntBillDetailInfo detailInfo;
        while (endDate.compareTo(tmpStartIntDate) > 0) {
            tmpStartIntDate = DateUtils.getNextYear(tmpStartIntDate, 1);
            // 取结束日期严格大于给定日期的最小区间，不存在则返回null
            detailEntry = detailInfoMap.higherEntry(tmpStartIntDate);
            if (detailEntry != null) {
                detailInfo = detailEntry.getValue();
                // Skips anniversaries on or before the piece's begin date, since nothing before it
                // can be split.
                if (tmpStartIntDate.compareTo(detailInfo.getBeginDate()) <= 0) {
                    continue;
                }
                // 区间内前后两段的年基础天数不同，则需要拆分
                int basisDay1 = getBasis_YearDay(startIntDate, tmpStartIntDate, basisEnum);
                int basisDay2 = getBasis_YearDay(startIntDate, detailInfo.getBeginDate(), basisEnum);
                if (basisDay1 != basisDay2) {
                    // 拆分区间
                    IntBillDetailInfo addDetailInfo = new IntBillDetailInfo();
                    // With detail 2023-06-01..2024-06-01 and anniversary 2024-03-01, the new piece
                    // runs from 2024-03-01 to 2024-06-01 and the original now ends on
                    // DateUtils.getLastDay(2024-03-01, 1).
                    addDetailInfo.setBeginDate(tmpStartIntDate);
                    addDetailInfo.setEndDate(detailInfo.getEndDate());
                    addDetailInfo.setPrinciple(detailInfo.getPrinciple());
                    addDetailInfo.setRate(detailInfo.getRate());
                    addDetailInfo.setBasisDay(basisDay1);
                    detailInfoMap.put(addDetailInfo.getEndDate(), addDetailInfo);
                    // 原区间截止到新区间开始的前一日
                    detailInfo.setEndDate(DateUtils.getLastDay(tmpStartIntDate, 1));
                    detailInfo.setBasisDay(basisDay2);
                    // The old end-date key now holds the added piece, so the original is put again
                    // under its new end date and both pieces stay in the map.
                    detailInfoMap.put(detailInfo.getEndDate(), detailInfo);
                } else {
                    detailInfo.setBasisDay(basisDay1);
                }
            }
        }
        return new ArrayList<>(detailInfoMap.values());
    }

    /**
     * 按利息支付日外推天数
     * 
     * @param detailList 本金金额计息明细集合
     * @param startIntDate 计息开始日期
     * @param basisEnum 日基础类型
     * @return List<IntBillDetailInfo>
     */
    public static List<IntBillDetailInfo> splitByStartIntDate(List<IntBillDetailInfo> detailList, Date startIntDate, BasisEnum basisEnum) {
        // Returns the list untouched when it is empty or startIntDate is null. Otherwise it sorts
        // the caller's list in place by begin date and joins each detail's pieces in that order,
        // without merging or re-sorting pieces across details.
        if (EmptyUtil.isEmpty(detailList) || null == startIntDate) {
            return detailList;
        }
        detailList.sort(Comparator.comparing(IntBillDetailInfo::getBeginDate));
        List<IntBillDetailInfo> detailInfos = new ArrayList<>(10);
        for (IntBillDetailInfo detailInfo : detailList) {
            detailInfos.addAll(splitByStartIntDate(detailInfo, startIntDate, basisEnum));
        }
        
        return detailInfos;
    }
}

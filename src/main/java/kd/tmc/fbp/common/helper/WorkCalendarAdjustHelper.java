/*
 * Shifts and adjusts settlement dates against working-day calendars. For each day it asks
 * WorkCalendarHelper whether the day is worked, or, in the map overloads, a date-to-flag map
 * supplied by the caller. Delay methods walk a number of working days forward or backward. Adjust
 * methods move a non-working date onto a working one by the chosen AdjustMethodEnum rule, and
 * callDelayAdjustSettleDate runs a delay and then an adjustment. All of them step one day at a
 * time with a calendar check per day visited, and the map overloads write weekday guesses for
 * unknown days back into the caller's map for later calls to reuse.
 */
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.script.annotations.KSObject;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * kd.tmc.fbp.common.helper.WorkCalendarAdjustHelper
 * 工作日历调整算法
 *
 */
@KSObject
public class WorkCalendarAdjustHelper {

    /**
     * 工作日清算日间隔
     * @param workCalendars 日历
     * @param bizDate 业务日期
     * @param settleDate 清算日期
     * @return int 清算日间隔
     */
    public static int callSettleDelayDay(DynamicObjectCollection workCalendars, Date bizDate, Date settleDate){
        // Counts working days after bizDate up to settleDate, and bizDate itself is never counted.
        // Example: Friday to the following Monday visits Saturday, Sunday and Monday and returns 1
        // under a plain weekend calendar. It returns 0 when bizDate is not before settleDate.
        int workDay = 0;
        while (bizDate.before(settleDate)){
            bizDate = DateUtils.getNextDay(DateUtils.truncateDate(bizDate), 1);
            if(WorkCalendarHelper.isWorkDay(workCalendars,bizDate)){
                workDay ++;
            }
        }
        return workDay;

    }

    /**
     * 延迟清算日期
     * @param workCalendars 日历
     * @param date 业务日期
     * @param settleDelay 清算天数(正整数表示靠后，负数表示靠前)
     * @return java.util.Date 清算日期
     */
    public static Date callSettleDelayDate(DynamicObjectCollection workCalendars, Date date, int settleDelay){
        // With settleDelay 0 the loop never runs, so date comes back exactly as given, neither
        // truncated nor checked against the calendar.
        Date settleDate = date;
        int step = 1;
        if(settleDelay < 0){
            step = -1;
            settleDelay = -settleDelay;
        }
        // Each pass moves at least one day and then keeps going past non-working days, so each
        // pass uses up exactly one working day. Example: Friday with +1 lands on Monday, and
        // Monday with -1 lands on Friday.
        for(int index = 0; index < settleDelay; index++){
            settleDate = DateUtils.getNextDay(DateUtils.truncateDate(settleDate), step);
            while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
                settleDate = DateUtils.getNextDay(DateUtils.truncateDate(settleDate), step);
            }
        }
        return settleDate;
    }

    /**
     * 纯基础日历工作日延迟加天数
     * @param workCalendars 日历
     * @param date 业务日期
     * @param settleDelay 清算天数(正整数表示靠后，负数表示靠前)
     * @return java.util.Date 清算日期
     */
    public static Date callBasicSettleDelayDate(DynamicObjectCollection workCalendars, Date date, int settleDelay){
        Date settleDate = date;
        int step = 1;
        if(settleDelay < 0){
            step = -1;
            settleDelay = -settleDelay;
        }
        // Calendar ids are read from the fbasedataid_id field and collected into a set, so a
        // calendar listed twice is queried once. The Long[] isWorkDay overload then decides each
        // day from the stored entries, falling back to Monday–Friday.
        Set<Long> wcIds =  workCalendars.stream().distinct()
            .map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toSet());
        for(int index = 0; index < settleDelay; index++){
            settleDate = DateUtils.getNextDay(DateUtils.truncateDate(settleDate), step);
            while (!WorkCalendarHelper.isWorkDay(wcIds.toArray(new Long[0]), settleDate)) {
                settleDate = DateUtils.getNextDay(DateUtils.truncateDate(settleDate), step);
            }
        }
        return settleDate;
    }

    /**
     * 清算日调整
     * @param workCalendars 日历
     * @param date 清算日期
     * @param adjustMethod 清算日调整方式
     * @return java.util.Date 最终清算日期
     */
    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, AdjustMethodEnum adjustMethod) {
        // The truncated date is both where the walk starts and the month reference that the ad_
        // branches compare against; the default branch returns it unchanged.
        date = DateUtils.truncateDate(date);
        Date settleDate = date;
        // A null adjustMethod makes the switch throw NullPointerException.
        switch (adjustMethod) {
            case forward:
                while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
                    settleDate = DateUtils.getNextDay(settleDate, 1);
                }
                break;
            // ad_forward moves later like forward but must stay in the month of date, and once the
            // walk leaves that month it switches to a plain backward adjustment from the original
            // date. The check inside the loop catches leaving the month on a non-working day, and
            // the check after it catches landing on a working day in the next month. Example:
            // Saturday the 31st steps to Sunday the 1st, leaves the month, and resolves to Friday
            // the 30th.
            case ad_forward:
                while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
                    if (!DateUtils.isSameMonth(date, settleDate)) {
                        // The recursion uses plain backward, never an ad_ rule, so it cannot
                        // bounce back here. Its result is a working day, which ends the loop on
                        // the next check.
                        settleDate = callAdjustSettleDate(workCalendars, date, AdjustMethodEnum.backward);
                        continue;
                    }
                    settleDate = DateUtils.getNextDay(settleDate, 1);
                }
                if (!DateUtils.isSameMonth(date, settleDate)) {
                    settleDate = callAdjustSettleDate(workCalendars, date, AdjustMethodEnum.backward);
                }
                break;
            case backward:
                while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
                    settleDate = DateUtils.getLastDay(settleDate, 1);
                }
                break;
            // Mirrors ad_forward by walking earlier and falling back to a plain forward adjustment
            // from date once the walk leaves the month. Example: Sunday the 1st resolves to Monday
            // the 2nd rather than to a Friday of the previous month.
            case ad_backward:
                while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
                    if (!DateUtils.isSameMonth(date, settleDate)) {
                        settleDate = callAdjustSettleDate(workCalendars, date, AdjustMethodEnum.forward);
                        continue;
                    }
                    settleDate = DateUtils.getLastDay(settleDate, 1);
                }
                if (!DateUtils.isSameMonth(date, settleDate)) {
                    settleDate = callAdjustSettleDate(workCalendars, date, AdjustMethodEnum.forward);
                }
                break;
            default:
                break;
        }
        return settleDate;
    }

    /**
     * 清算日调整
     * @param workCalendarMap 日历Map(DateInfo, isWorkDay)
     * @param date 清算日期
     * @param adjustMethod 清算日调整方式
     * @return java.util.Date 最终清算日期
     */
    public static Date callAdjustSettleDate(Map<Date, Boolean> workCalendarMap, Date date, AdjustMethodEnum adjustMethod) {
        // Applies the same rules as the collection overload, but each day is looked up in
        // workCalendarMap through this class's isWorkDay. Lookups use Date.equals, so the map's
        // keys must be the same instants that truncateDate and getNextDay produce.
        date = DateUtils.truncateDate(date);
        Date settleDate = date;
        switch (adjustMethod) {
            case forward:
                while (!isWorkDay(workCalendarMap, settleDate)) {
                    settleDate = DateUtils.getNextDay(settleDate, 1);
                }
                break;
            case ad_forward:
                while (!isWorkDay(workCalendarMap, settleDate)) {
                    if (!DateUtils.isSameMonth(date, settleDate)) {
                        settleDate = callAdjustSettleDate(workCalendarMap, date, AdjustMethodEnum.backward);
                        continue;
                    }
                    settleDate = DateUtils.getNextDay(settleDate, 1);
                }
                if (!DateUtils.isSameMonth(date, settleDate)) {
                    settleDate = callAdjustSettleDate(workCalendarMap, date, AdjustMethodEnum.backward);
                }
                break;
            case backward:
                while (!isWorkDay(workCalendarMap, settleDate)) {
                    settleDate = DateUtils.getLastDay(settleDate, 1);
                }
                break;
            case ad_backward:
                while (!isWorkDay(workCalendarMap, settleDate)) {
                    if (!DateUtils.isSameMonth(date, settleDate)) {
                        settleDate = callAdjustSettleDate(workCalendarMap, date, AdjustMethodEnum.forward);
                        continue;
                    }
                    settleDate = DateUtils.getLastDay(settleDate, 1);
                }
                if (!DateUtils.isSameMonth(date, settleDate)) {
                    settleDate = callAdjustSettleDate(workCalendarMap, date, AdjustMethodEnum.forward);
                }
                break;
            default:
                break;
        }
        return settleDate;
    }

    /**
     * 清算日调整
     * @param workCalendarMap 日历
     * @param beginDate 日期始
     * @param endDate 日期止
     * @param adjustMethod 清算日调整方式
     * @return Map<Date, Date> <结算日期<业务日期>,<清算日期>>
     */
    public static Map<Date, Date> callAdjustSettleDate(Map<Date, Boolean> workCalendarMap, Date beginDate, Date endDate, AdjustMethodEnum adjustMethod) {
        // Maps every day from beginDate to endDate inclusive to its adjusted date. All calls share
        // workCalendarMap, so weekday guesses stored for one day are reused by the next. The
        // result is an empty map when beginDate is after endDate.
        Map<Date, Date> adjustDateMap = new HashMap<>(32);
        beginDate = DateUtils.truncateDate(beginDate);
        endDate = DateUtils.truncateDate(endDate);
        while (beginDate.compareTo(endDate) <= 0){
            Date settleDate = callAdjustSettleDate(workCalendarMap, beginDate, adjustMethod);
            adjustDateMap.put(beginDate, settleDate);
            beginDate = DateUtils.getNextDay(beginDate, 1);
        }
        return adjustDateMap;
    }

    /**
     * Answers from the map when it holds the date. Otherwise it treats Monday to Friday, in the
     * default time zone, as working and stores that answer in the caller's map, so the map grows
     * with every unknown day asked about.
     */
    public static boolean isWorkDay(Map<Date, Boolean> workCalendarMap, Date date) {
        Boolean isWorkDay = workCalendarMap.get(date);
        if (isWorkDay == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            isWorkDay = Calendar.SATURDAY != calendar.get(Calendar.DAY_OF_WEEK) && Calendar.SUNDAY != calendar.get(Calendar.DAY_OF_WEEK);
            workCalendarMap.put(date, isWorkDay);
        }
        return isWorkDay;
    }

    /**
     * 延迟清算日期
     * @param workCalendars 日历
     * @param date 业务日期
     * @param settleDelay 清算天数(正整数表示靠后，负数表示靠前)
     * @param adjustMethod 清算日调整方式
     * @return java.util.Date 清算日期
     */
    public static Date callDelayAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, int settleDelay, AdjustMethodEnum adjustMethod){
        // With settleDelay 0 the delay step returns date unchanged, so only the adjustment can
        // move it.
        Date settleDelayDate = callSettleDelayDate(workCalendars, date, settleDelay);
        return callAdjustSettleDate(workCalendars, settleDelayDate, adjustMethod);
    }
}

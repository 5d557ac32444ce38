/*
 * Offers date helpers for trading dates, nearly all delegating to DateUtils; only getDiffDays
 * computes its own result, counting calendar days between the two dates' local days.
 */
package kd.tmc.fbp.common.util;

import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 交易日期工具
 */
public class TcDateUtils {

    /** 相差的日历天数（结束减开始），不计时分秒：12 月 1 日到 1 月 1 日为 31 */
    public static int getDiffDays(Date startDate, Date endDate) {
        // Both dates are first reduced to their system-zone calendar day, so times of day never
        // shift the count; the result is negative when the end precedes the start, and the long is
        // cast to int.
        return (int) ChronoUnit.DAYS.between(DateUtils.date2LocalDate(startDate), DateUtils.date2LocalDate(endDate));
    }

    public static Date truncateDate(Date date) {
        return DateUtils.truncateDate(date);
    }

    public static Date getCurrentDate() {
        return DateUtils.getCurrentDate();
    }

    public static Date getNextDay(Date date, int days) {
        return DateUtils.getNextDay(date, days);
    }

    public static Date getLastDay(Date date, int days) {
        return DateUtils.getLastDay(date, days);
    }

    public static Date getNextMonth(Date date, int months) {
        return DateUtils.getNextMonth(date, months);
    }

    public static Date getLastMonth(Date date, int months) {
        return DateUtils.getLastMonth(date, months);
    }

    public static boolean isSameMonth(Date date1, Date date2) {
        return DateUtils.isSameMonth(date1, date2);
    }

    public static boolean isLeapYear(int year) {
        return DateUtils.isLeapYear(year);
    }
}

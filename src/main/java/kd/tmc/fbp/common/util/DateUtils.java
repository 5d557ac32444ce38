/*
 * Converts, shifts and measures java.util.Date values, mostly by bridging to LocalDate in the
 * system default time zone through date2LocalDate and localDate2Date, or by adjusting a default
 * Calendar. Month, quarter and year ends are built as midnight dates from LocalDate, while day,
 * month and year shifts keep the time of day. Day counting and term text come from TcDateUtils and
 * TermHelper.
 */
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import kd.tmc.fbp.common.helper.TermHelper;

/**
 * 日期工具（月份参数与返回值均从 1 开始）
 */
public class DateUtils {

    /**
     * A new SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String value, String pattern) {
        try {
            // The formatter stays lenient here, so 2024-02-30 rolls over into March instead of
            // failing; isValidDate is the strict check.
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            // The checked ParseException is rethrown unchecked, kept as the cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** 字符串能否完整地按格式解析为合法日期 */
    public static boolean isValidDate(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict mode makes 2024-02-30 unparseable instead of rolling it to 1 March.
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        // Parsing can stop early without error, so the index check rejects trailing text: with
        // yyyy-MM-dd, "2024-01-01x" parses but leaves index 10, short of length 11.
        return format.parse(value, pos) != null && pos.getIndex() == value.length();
    }

    /** 当前日期（零点） */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** 当前时间 */
    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** 去掉时分秒 */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    /**
     * @param isStart true：当日 00:00:00.000；false：当日 23:59:59.999
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Setting the millisecond too makes the start bound exactly midnight and the end bound
        // 23:59:59.999, the last millisecond of the day.
        cal.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        cal.set(Calendar.MINUTE, isStart ? 0 : 59);
        cal.set(Calendar.SECOND, isStart ? 0 : 59);
        cal.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return cal.getTime();
    }

    /** 指定年、月（1-12）、日的零点 */
    public static Date getAppointDay(int year, int month, int day) {
        // LocalDate.of throws DateTimeException for invalid parts such as month 13 or 2023-02-29.
        return localDate2Date(LocalDate.of(year, month, day));
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DATE, days);
    }

    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DATE, -days);
    }

    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add clamps to the end of a shorter month: 2024-01-31 plus one MONTH gives
        // 2024-02-29, with the time of day kept.
        cal.add(field, amount);
        return cal.getTime();
    }

    public static int getYear(Date date) {
        return date2LocalDate(date).getYear();
    }

    /** 月份 1-12 */
    public static int getMonth(Date date) {
        return date2LocalDate(date).getMonthValue();
    }

    /** 季度 1-4，参数为从 0 开始的月份 */
    public static int getSeason(int month) {
        // Integer division over 0-based months: 0-2 give 1, 3-5 give 2, 11 gives 4; a 1-based
        // March (3) would yield 2.
        return month / 3 + 1;
    }

    public static boolean isLeapYear(int year) {
        return LocalDate.of(year, 1, 1).isLeapYear();
    }

    public static boolean isSameMonth(Date date1, Date date2) {
        LocalDate d1 = date2LocalDate(date1);
        LocalDate d2 = date2LocalDate(date2);
        return d1.getYear() == d2.getYear() && d1.getMonthValue() == d2.getMonthValue();
    }

    /** 当月最后一天 */
    public static Date getMaxMonthDate(Date date) {
        LocalDate d = date2LocalDate(date);
        // lengthOfMonth covers leap Februaries: 2024-02-10 becomes 2024-02-29 at midnight.
        return localDate2Date(d.withDayOfMonth(d.lengthOfMonth()));
    }

    /** 日期所在月份加 months 个月后的最后一天 */
    public static Date getLastDateOfAnyMonth(Date date, int months) {
        return getMaxMonthDate(getNextMonth(date, months));
    }

    /** 当年 12 月 31 日 */
    public static Date getLastYearDate(Date date) {
        return getAppointDay(getYear(date), 12, 31);
    }

    /** 所在季度第一天 */
    public static Date getFirstSeasonDate(Date date) {
        LocalDate d = date2LocalDate(date);
        // For May, getSeason(4) is 2 and (2-1)*3+1 = 4, giving 1 April at midnight.
        return getAppointDay(d.getYear(), (getSeason(d.getMonthValue() - 1) - 1) * 3 + 1, 1);
    }

    /** 所在季度最后一天 */
    public static Date getLastSeasonDate(Date date) {
        LocalDate d = date2LocalDate(date);
        // For May, getSeason(4)*3 = 6 picks 1 June, then getMaxMonthDate moves it to 30 June.
        return getMaxMonthDate(getAppointDay(d.getYear(), getSeason(d.getMonthValue() - 1) * 3, 1));
    }

    /** 相差天数，首尾两天都计入：相邻两天为 2 */
    public static int getDiffDays(Date startDate, Date endDate) {
        // 2024-01-01 to 2024-01-02 are 1 calendar day apart, so this returns 2; equal dates return
        // 1.
        return TcDateUtils.getDiffDays(startDate, endDate) + 1;
    }

    /** 期限 y**m**d，结束早于开始时以 "-" 开头，相同日期为 "0d" */
    public static String getDiff_ymd(Date startDate, Date endDate) {
        LocalDate start = date2LocalDate(startDate);
        LocalDate end = date2LocalDate(endDate);
        if (end.isBefore(start)) {
            // Swapping the arguments measures the positive span and only prefixes the sign, so the
            // recursion goes one level deep at most.
            return "-" + getDiff_ymd(endDate, startDate);
        }
        Period period = Period.between(start, end);
        String term = TermHelper.getFormatStr(period.getYears(), period.getMonths(), period.getDays());
        // getFormatStr yields an empty string when all three parts are zero, which happens only
        // for equal days.
        return term.isEmpty() ? "0d" : term;
    }

    public static LocalDate date2LocalDate(Date date) {
        // Copying into a plain java.util.Date first matters because java.sql.Date.toInstant throws
        // UnsupportedOperationException.
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date localDate2Date(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}

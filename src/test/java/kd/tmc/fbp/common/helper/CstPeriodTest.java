/*
 * Checks how CostShareServiceHelper cuts a term into periods. getDatePeriod splits a start/end
 * pair at calendar boundaries for the given frequency. getDateList also moves the two ends by a
 * head/tail rule, taken from a product factory, a rule string or null. text() prints each period
 * as MM-dd~MM-dd, separated by spaces, so whole lists compare as one string.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.DebtData.d;
import static kd.tmc.fbp.common.helper.DebtData.save;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class CstPeriodTest {

    private static String text(List<Pair<Date, Date>> periods) {
        // The year is left out, so periods from different years only show month and day, for
        // example 01-01~03-01 in 2025.
        SimpleDateFormat f = new SimpleDateFormat("MM-dd");
        StringBuilder s = new StringBuilder();
        periods.forEach(p -> s.append(s.length() > 0 ? " " : "").append(f.format(p.getLeft())).append('~').append(f.format(p.getRight())));
        return s.toString();
    }

    private static String period(String start, String end, String frequency) {
        return text(CostShareServiceHelper.getDatePeriod(Pair.of(d(start), d(end)), frequency));
    }

    @Test
    public void splitsTheTermIntoCalendarMonthsLeavingOutTheLastDay() {
        DynamicObject factory = save("cfm_productfactory", "intheadtailrule", "headnotail");
        // With headnotail the start day stays and the end day is dropped: 04-15 becomes 04-14.
        // February 2024 ends on the 29th.
        assertEquals("01-15~01-31 02-01~02-29 03-01~03-31 04-01~04-14",
                text(CostShareServiceHelper.getDateList(factory, d("2024-01-15"), d("2024-04-15"), "month")));
    }

    @Test
    public void headAndTailRulesMoveTheEnds() {
        Date start = d("2024-01-15");
        Date end = d("2024-04-15");
        // With frequency "year" and both ends inside 2024 there is one period, and noheadnotail
        // moves the start to 01-16 and the end to 04-14.
        assertEquals("01-16~04-14", text(CostShareServiceHelper.getDateList("noheadnotail", start, end, "year")));
        assertEquals("01-16~04-15", text(CostShareServiceHelper.getDateList("noheadtail", start, end, "year")));
        assertEquals("01-15~04-15", text(CostShareServiceHelper.getDateList("headtail", start, end, "year")));
        // A null factory gives the same result as headnotail.
        assertEquals("01-15~04-14", text(CostShareServiceHelper.getDateList((DynamicObject) null, start, end, "year")));
    }

    @Test
    public void daysQuartersHalfYearsAndYearsFollowTheCalendar() {
        // Each day is its own period, and the leap day is included.
        assertEquals("02-28~02-28 02-29~02-29 03-01~03-01", period("2024-02-28", "2024-03-01", "day"));
        assertEquals("02-10~03-31 04-01~06-30 07-01~09-30 10-01~12-31 01-01~03-31 04-01~06-30 07-01~08-20",
                period("2024-02-10", "2025-08-20", "quarter"));
        // 06-30 ends a half-year, so it forms a one-day period on its own; "year" instead runs
        // from 06-30 to 12-31.
        assertEquals("06-30~06-30 07-01~12-31 01-01~03-01", period("2024-06-30", "2025-03-01", "halfyear"));
        assertEquals("06-30~12-31 01-01~03-01", period("2024-06-30", "2025-03-01", "year"));
    }
}

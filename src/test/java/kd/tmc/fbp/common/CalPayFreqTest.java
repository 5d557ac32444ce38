/*
 * Checks PayFrequeEnum's stepping forward and backward from a reference date, its lookups between
 * codes such as "6m" and constant names, and its ordering of frequencies by the next date each
 * produces.
 */
package kd.tmc.fbp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class CalPayFreqTest {

    private static Date d(String s) {
        return DateUtils.stringToDate(s, "yyyy-MM-dd");
    }

    @Test
    public void nextPaymentDateByFrequency() {
        // One month from 31 January lands on the month end, 29 February in leap 2024.
        assertEquals(d("2024-02-29"), PayFrequeEnum.getNextDateByPayfreq(d("2024-01-31"), PayFrequeEnum.month));
    }

    @Test
    public void stepsByMonthDayYearWeekAndSpecialFrequencies() {
        Date ref = d("2024-01-31");
        assertEquals(d("2024-07-31"), PayFrequeEnum.getNextDateByPayfreq(ref, PayFrequeEnum.hyear));
        assertEquals(d("2025-01-31"), PayFrequeEnum.getNextDateByPayfreq(ref, PayFrequeEnum.year));
        assertEquals(d("2026-01-31"), PayFrequeEnum.getNextDateByPayfreq(ref, PayFrequeEnum.twoYear));
        // twoweek adds 14 days, 31 January + 14 = 14 February; threeWeek adds 21.
        assertEquals(d("2024-02-14"), PayFrequeEnum.getNextDateByPayfreq(ref, PayFrequeEnum.twoweek));
        assertEquals(d("2024-02-21"), PayFrequeEnum.getNextDateByPayfreq(ref, PayFrequeEnum.threeWeek));
        assertEquals(ref, PayFrequeEnum.getNextDateByPayfreq(ref, PayFrequeEnum.atsight));
        // exprie returns the extra date argument as the next date.
        assertEquals(d("2024-09-30"), PayFrequeEnum.getNextDateByPayfreq(ref, PayFrequeEnum.exprie, d("2024-09-30")));
        // With a later extra date, twoMonth still steps two months to 31 March.
        assertEquals(d("2024-03-31"), PayFrequeEnum.getNextDateByPayfreq(ref, PayFrequeEnum.twoMonth, d("2024-09-30")));

        Date end = d("2024-03-31");
        // Backward steps clamp too: 31 March less one month is 29 February.
        assertEquals(d("2024-02-29"), PayFrequeEnum.getLastDateByPayfreq(end, PayFrequeEnum.month));
        assertEquals(d("2023-12-31"), PayFrequeEnum.getLastDateByPayfreq(end, PayFrequeEnum.season));
        assertEquals(d("2023-03-31"), PayFrequeEnum.getLastDateByPayfreq(end, PayFrequeEnum.oneYear));
        assertEquals(d("2024-03-24"), PayFrequeEnum.getLastDateByPayfreq(end, PayFrequeEnum.week));
        assertEquals(d("2024-03-30"), PayFrequeEnum.getLastDateByPayfreq(end, PayFrequeEnum.day));
        assertEquals(end, PayFrequeEnum.getLastDateByPayfreq(end, PayFrequeEnum.atsight));
        assertEquals(14, PayFrequeEnum.twoWeek.getDay());
        assertEquals(7, PayFrequeEnum.sevenDay.getDay());
    }

    @Test
    public void comparesFrequenciesByTheirNextDate() {
        // month's next date comes before season's, so the comparison is negative.
        assertTrue(PayFrequeEnum.compareFreq(d("2024-01-31"), PayFrequeEnum.month, PayFrequeEnum.season) < 0);
        // year and oneYear reach the same next date, so they compare equal.
        assertTrue(PayFrequeEnum.compareFreq(d("2024-01-31"), PayFrequeEnum.year, PayFrequeEnum.oneYear) == 0);
        assertEquals(PayFrequeEnum.hyear, PayFrequeEnum.getFreqMax(PayFrequeEnum.month, PayFrequeEnum.hyear));
        assertEquals(PayFrequeEnum.week, PayFrequeEnum.getFreqMin(PayFrequeEnum.year, PayFrequeEnum.week));
        // Lookup by code: "6m" resolves to hyear, and an unknown code gives null.
        assertEquals(PayFrequeEnum.hyear, PayFrequeEnum.getEnumByName("6m"));
        assertNull(PayFrequeEnum.getEnumByName("5w"));
        // getName maps a constant name to its code, so passing a code finds nothing.
        assertEquals("3m", PayFrequeEnum.getName("season"));
        assertNull(PayFrequeEnum.getName("3m"));
    }
}

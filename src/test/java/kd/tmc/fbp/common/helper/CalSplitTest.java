/*
 * Checks how TermHelper cuts interest periods so each piece keeps one year length: splitByLeapYear
 * cuts at calendar new years, and splitByStartIntDate cuts at anniversaries of a start-interest
 * date. period() builds a period with fixed principal and rate, and text() renders a result as
 * begin~end/year-days, so each expected split is one string. The tests also cover an empty list, a
 * basis with a single year length, and a null start date.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.util.DateUtils;

/** CAL5: interest periods split where the year length changes. */
public class CalSplitTest {

    private static Date d(String s) {
        return DateUtils.stringToDate(s, "yyyy-MM-dd");
    }

    /**
     * Principal and rate are fixed so the test can check that the split pieces carry them
     * unchanged.
     */
    private static IntBillDetailInfo period(String begin, String end) {
        IntBillDetailInfo info = new IntBillDetailInfo();
        info.setBeginDate(d(begin));
        info.setEndDate(d(end));
        info.setPrinciple(new BigDecimal("1000"));
        info.setRate(new BigDecimal("3.5"));
        return info;
    }

    /** begin, end and year days of each period, e.g. "2023-07-01~2023-12-31/365". */
    private static String text(List<IntBillDetailInfo> periods) {
        // getBasisDay is the year length given to each piece: 365, 366 or 360 in these tests.
        StringBuilder sb = new StringBuilder();
        for (IntBillDetailInfo p : periods) {
            sb.append(DateUtils.formatString(p.getBeginDate(), "yyyy-MM-dd")).append('~')
                    .append(DateUtils.formatString(p.getEndDate(), "yyyy-MM-dd")).append('/').append(p.getBasisDay()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void splitsAtNewYearIntoALeapYear() {
        // 2023 is a common year and 2024 a leap year, so the one period is cut at 1 Jan 2024 into
        // a 365 piece and a 366 piece.
        assertEquals("2023-07-01~2023-12-31/365 2024-01-01~2024-06-30/366",
                text(TermHelper.splitByLeapYear(Collections.singletonList(period("2023-07-01", "2024-06-30")), BasisEnum.ISDA_Actual_365)));
    }

    @Test
    public void splitsByYearLengthAndCouponYear() {
        // The periods are passed out of date order, and the result comes back sorted by begin
        // date.
        List<IntBillDetailInfo> split = TermHelper.splitByLeapYear(Arrays.asList(period("2023-07-01", "2025-06-30"),
                period("2021-07-01", "2023-03-31")), BasisEnum.ISDA_Actual_365);
        // two common years in a row stay whole; the pieces keep principal and rate
        assertEquals("2021-07-01~2023-03-31/365 2023-07-01~2023-12-31/365 2024-01-01~2024-12-31/366 2025-01-01~2025-06-30/365", text(split));
        assertEquals(new BigDecimal("1000"), split.get(2).getPrinciple());
        assertEquals(new BigDecimal("3.5"), split.get(2).getRate());
        List<IntBillDetailInfo> none = new ArrayList<>();
        // An empty input is returned as the same list object.
        assertSame(none, TermHelper.splitByLeapYear(none, BasisEnum.ISDA_Actual_365));

        // coupon years from 1 Mar: 2023-03-01..2024-02-29 holds a 29 February
        assertEquals("2023-06-01~2024-02-29/366 2024-03-01~2024-09-01/365",
                text(TermHelper.splitByStartIntDate(period("2023-06-01", "2024-09-01"), d("2023-03-01"), BasisEnum.Actual_actual)));
        // Actual_360 has only one year length, so the period is not cut.
        assertEquals("2023-06-01~2024-09-01/360",
                text(TermHelper.splitByStartIntDate(period("2023-06-01", "2024-09-01"), d("2023-03-01"), BasisEnum.Actual_360)));
        // the list form sorts the caller's list by begin date first
        List<IntBillDetailInfo> list = new ArrayList<>(Arrays.asList(period("2024-06-01", "2024-09-01"), period("2023-12-01", "2024-05-31")));
        // The anniversary 1 Mar 2024 cuts the earlier period after 29 Feb 2024, whose coupon year
        // holds a leap day (366); the rest of it and the later period fall in the next coupon year
        // (365).
        assertEquals("2023-12-01~2024-02-29/366 2024-03-01~2024-05-31/365 2024-06-01~2024-09-01/365",
                text(TermHelper.splitByStartIntDate(list, d("2023-03-01"), BasisEnum.Actual_actual)));
        assertEquals(d("2023-12-01"), list.get(0).getBeginDate());
        // A null start date leaves the list unsplit and returns it as it is.
        assertSame(list, TermHelper.splitByStartIntDate(list, null, BasisEnum.Actual_actual));
    }
}

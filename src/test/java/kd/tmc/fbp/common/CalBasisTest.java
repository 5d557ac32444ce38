/*
 * Checks TermHelper's day-count bases against hand-computed figures: day counts between two dates,
 * year lengths, and year fractions with their CalcBasisInfo details. Dates are built at local
 * midnight by d, and near compares fractions as doubles within 1e-12, so each expected value is
 * written as the division the basis should perform.
 */
package kd.tmc.fbp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.tmc.fbp.common.bean.CalcBasisInfo;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class CalBasisTest {

    private static Date d(String s) {
        return DateUtils.stringToDate(s, "yyyy-MM-dd");
    }

    private static void near(double expected, BigDecimal actual) {
        assertEquals(expected, actual.doubleValue(), 1e-12);
    }

    @Test
    public void yearFractionIsdaActual365SplitsAtLeapYear() {
        // 184 days of 2023 over 365 plus 182 days of 2024 over 366
        near(184 / 365.0 + 182 / 366.0, TermHelper.getBaseBasis(d("2023-07-01"), d("2024-07-01"), BasisEnum.ISDA_Actual_365, null));
    }

    @Test
    public void daysBetweenByEveryBasis() {
        // 2024-02-29 (month end of a leap February) to 2024-03-31
        Date start = d("2024-02-29");
        Date end = d("2024-03-31");
        // Matched index by index with the bases below; Japanese_Actual_365 gives 30 because the
        // span starts on 29 February, and BUS_252 gives 22 work days.
        int[] expected = {31, 31, 31, 30, 32, 32, 30, 31, 31, 31, 31, 30, 31, 22, 31};
        BasisEnum[] bases = {BasisEnum.Actual_actual, BasisEnum.ISDA_Actual_365, BasisEnum.Actual_360,
                BasisEnum.BMA_30_360, BasisEnum.ISDA_30_360, BasisEnum.DEP_30_360, BasisEnum.SIA_30_360,
                BasisEnum.European_30_360, BasisEnum.ICMA_30_360, BasisEnum.ICMA_Actual_360, BasisEnum.Actual_365,
                BasisEnum.Japanese_Actual_365, BasisEnum.ICMA_Actual_365, BasisEnum.BUS_252, BasisEnum.ICMA_Actual_actual};
        // Fails if a BasisEnum constant is added without an expected count here.
        assertEquals(BasisEnum.values().length, bases.length);
        for (int i = 0; i < bases.length; i++) {
            // The basis name is the failure message, so a mismatch names the basis.
            assertEquals(bases[i].name(), expected[i], TermHelper.getBasis_BetweenDay(start, end, bases[i], null));
        }
        // 30/360 SIA: both ends on the last day of February count as the 30th (BMA only the start)
        assertEquals(360, TermHelper.getBasis_BetweenDay(d("2023-02-28"), d("2024-02-29"), BasisEnum.SIA_30_360, null));
        assertEquals(359, TermHelper.getBasis_BetweenDay(d("2023-02-28"), d("2024-02-29"), BasisEnum.BMA_30_360, null));
        // Actual/365 JPY leaves out 29 February, once, and also in the years in between
        assertEquals(59, TermHelper.getBasis_BetweenDay(d("2024-01-01"), d("2024-03-01"), BasisEnum.Japanese_Actual_365, null));
        // 731 actual days less 2024-02-29 leaves 730.
        assertEquals(730, TermHelper.getBasis_BetweenDay(d("2023-06-01"), d("2025-06-01"), BasisEnum.Japanese_Actual_365, null));
        // Two whole years under 30/360 are 2 × 360.
        assertEquals(720, TermHelper.getBasis_BetweenDay(d("2023-06-01"), d("2025-06-01"), BasisEnum.DEP_30_360, null));
        // BUS/252 counts the work days from the start up to the day before the end
        assertEquals(5, TermHelper.getBasis_BetweenDay(d("2024-10-14"), d("2024-10-21"), BasisEnum.BUS_252, null));
        assertEquals(0, TermHelper.getBasis_BetweenDay(d("2024-10-14"), d("2024-10-14"), BasisEnum.BUS_252, null));
        // Unlike DateUtils.getDiffDays, both ends are not counted here: 31 + 29 = 60.
        assertEquals(60, TermHelper.getDiffDays(d("2024-01-01"), d("2024-03-01")));
        try {
            TermHelper.getDiffDays(null, end);
            fail();
        } catch (IllegalArgumentException expectedError) {
            // a missing date is refused
        }
    }

    @Test
    public void yearDaysAndFractionsByBasis() {
        assertEquals(366, TermHelper.getBasis_YearDay(2024, BasisEnum.Actual_actual));
        assertEquals(365, TermHelper.getBasis_YearDay(2023, BasisEnum.ISDA_Actual_365));
        assertEquals(360, TermHelper.getBasis_YearDay(2024, BasisEnum.ICMA_Actual_360));
        // Japanese_Actual_365 stays at 365 even in leap 2024.
        assertEquals(365, TermHelper.getBasis_YearDay(2024, BasisEnum.Japanese_Actual_365));
        assertEquals(252, TermHelper.getBasis_YearDay(2024, BasisEnum.BUS_252));
        // Actual/Actual takes the length of the coupon year that holds the begin date
        assertEquals(366, TermHelper.getBasis_YearDay(d("2023-06-15"), d("2024-03-01"), BasisEnum.Actual_actual));
        assertEquals(365, TermHelper.getBasis_YearDay(d("2023-06-15"), d("2024-07-01"), BasisEnum.Actual_actual));
        // ISDA_Actual_365 gives 365 for the span that Actual_actual counts as 366.
        assertEquals(365, TermHelper.getBasis_YearDay(d("2023-06-15"), d("2024-03-01"), BasisEnum.ISDA_Actual_365));

        // coupon year 2023-03-01..2024-02-29 has 366 days, then 184 days over 365
        CalcBasisInfo actAct = TermHelper.getBaseBasisInfo(d("2023-03-01"), d("2024-09-01"), BasisEnum.Actual_actual, d("2023-03-01"), null);
        near(1 + 184 / 365.0, actAct.getBasisAmt());
        // 366 days of the first coupon year plus 184 from 2024-03-01 to 2024-09-01 make 550.
        assertEquals(550, actAct.getBetweenDays());
        // ISDA splits at 1 January: 306 days left in 2023 over 365, 244 days of 2024 over 366.
        near(306 / 365.0 + 244 / 366.0, TermHelper.getBaseBasisInfo(d("2023-03-01"), d("2024-09-01"), BasisEnum.ISDA_Actual_365, null).getBasisAmt());
        // 31 January to 31 July counts as 6 × 30 = 180 days, half of 360.
        near(0.5, TermHelper.getBaseBasis(d("2024-01-31"), d("2024-07-31"), BasisEnum.SIA_30_360, null));
        near(182 / 360.0, TermHelper.getBaseBasis(d("2024-01-01"), d("2024-07-01"), BasisEnum.Actual_360, null));
        // 550 actual days less 29 February leave 549, each year taken as 365.
        near(549 / 365.0, TermHelper.getBaseBasis(d("2023-03-01"), d("2024-09-01"), BasisEnum.Japanese_Actual_365, null));
        CalcBasisInfo bus = TermHelper.getBaseBasisInfo(d("2024-02-29"), d("2024-03-31"), BasisEnum.BUS_252, null);
        // 29 February 2024 is a Thursday: 2 weekdays in that week plus 4 full weeks of 5 up to 30
        // March make 22.
        near(22 / 252.0, bus.getBasisAmt());
        assertEquals(252, bus.getBasisDay());
    }
}

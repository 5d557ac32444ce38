package kd.tmc.fbp.common.helper.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.CalSettleTest;
import kd.tmc.fbp.common.util.DateUtils;

/** CAL6 trade date rolling and CAL7 trade year fractions (TradeBusinessHelper). */
public class CalTradeTest {

    /** The holiday calendar of CAL2's test (October 2024). */
    private static final DynamicObjectCollection wc = CalSettleTest.holidayCalendar();

    private static Date d(String s) {
        return DateUtils.stringToDate(s, "yyyy-MM-dd");
    }

    @Test
    public void tradeSettlesTwoWorkDaysLater() {
        assertEquals(d("2024-10-09"), TradeBusinessHelper.callDelayAdjustSettleDate(wc, d("2024-09-30"), 2, AdjustMethodEnum.forward));
    }

    @Test
    public void rollsOverCalendarAndDayMap() {
        assertEquals(2, TradeBusinessHelper.callSettleDelayDay(wc, d("2024-09-30"), d("2024-10-09")));
        assertEquals(d("2024-09-27"), TradeBusinessHelper.callSettleDelayDate(wc, d("2024-10-08"), -2));
        // no delay: only the roll moves a rest day (back would leave October)
        assertEquals(d("2024-10-08"), TradeBusinessHelper.callDelayAdjustSettleDate(wc, d("2024-10-05"), 0, AdjustMethodEnum.ad_backward));
        assertEquals(d("2024-08-30"), TradeBusinessHelper.callAdjustSettleDate(wc, d("2024-08-31"), AdjustMethodEnum.ad_forward));

        Map<Date, Boolean> days = new HashMap<>();
        days.put(d("2024-09-02"), false);
        assertEquals(d("2024-09-03"), TradeBusinessHelper.callAdjustSettleDateForCache(days, d("2024-08-31"), AdjustMethodEnum.forward));
        assertEquals(d("2024-08-30"), TradeBusinessHelper.callAdjustSettleDateForCache(days, d("2024-09-02"), AdjustMethodEnum.backward));
        assertEquals(d("2024-08-30"), TradeBusinessHelper.callAdjustSettleDateForCache(days, d("2024-08-31"), AdjustMethodEnum.ad_forward));
        assertEquals(d("2024-09-03"), TradeBusinessHelper.callAdjustSettleDateForCache(days, d("2024-09-01"), AdjustMethodEnum.ad_backward));
        // days met on the way are kept in the map
        assertEquals(Boolean.FALSE, days.get(d("2024-08-31")));
        assertTrue(days.get(d("2024-09-03")));
    }

    @Test
    public void yearFractionActualActualSplitsAtNewYear() {
        assertEquals(31 / 365.0 + 60 / 366.0, TradeBusinessHelper.getBaseBasis(d("2023-12-01"), d("2024-03-01"), BasisEnum.Actual_actual,
                null, null, null).doubleValue(), 1e-10);
    }

    private static double frac(String from, String to, BasisEnum basis, FreqPeriodListBean periods) {
        return TradeBusinessHelper.getBaseBasis(d(from), d(to), basis, wc.toArray(new DynamicObject[0]), null, PayFrequeEnum.hyear, periods).doubleValue();
    }

    private static int days(String from, String to, BasisEnum basis) {
        return TradeBusinessHelper.getBasis_BetweenDay(d(from), d(to), basis, null);
    }

    @Test
    public void yearFractionsByBasisAndCouponPeriods() {
        assertEquals(0.25, frac("2024-01-01", "2024-03-31", BasisEnum.Actual_360, null), 1e-10);
        // work days from 28 Sep to 13 Oct on the calendar: 30 Sep and 8-12 Oct
        assertEquals(6 / 252.0, frac("2024-09-28", "2024-10-13", BasisEnum.BUS_252, null), 1e-10);
        // the end day belongs to the next period: Monday to Monday holds 5 days, a period of no length none
        assertEquals(5, days("2024-10-14", "2024-10-21", BasisEnum.BUS_252));
        assertEquals(0, frac("2024-09-30", "2024-09-30", BasisEnum.BUS_252, null), 1e-10);
        // Actual/365 JPY leaves out each 29 February once
        assertEquals(59 / 365.0, frac("2024-01-01", "2024-03-01", BasisEnum.Japanese_Actual_365, null), 1e-10);
        assertEquals(730, days("2023-06-01", "2025-06-01", BasisEnum.Japanese_Actual_365));
        assertEquals(1825, days("2023-06-01", "2028-06-01", BasisEnum.Japanese_Actual_365));
        // 30/360 variants from 28 Feb 2023 (month end) and from 31 Jan
        assertEquals(30, days("2023-02-28", "2023-03-31", BasisEnum.SIA_30_360));
        assertEquals(33, days("2023-02-28", "2023-03-31", BasisEnum.ISDA_30_360));
        assertEquals(60, days("2023-01-31", "2023-03-31", BasisEnum.European_30_360));
        assertEquals(366, TradeBusinessHelper.getBasis_YearDay(2024, BasisEnum.ISDA_Actual_365));
        assertEquals(252, TradeBusinessHelper.getBasis_YearDay(2024, BasisEnum.BUS_252));

        // ICMA over half-year coupon periods ending 15 Jan / 15 Jul: within one period 1/2 x 92/182
        FreqPeriodListBean periods = new FreqPeriodListBean(d("2024-01-15"), d("2026-01-15"), false, false, null, null,
                PayFrequeEnum.hyear, AdjustMethodEnum.forward, wc, false);
        assertEquals(0.5 * 92 / 182, frac("2024-03-01", "2024-06-01", BasisEnum.ICMA_Actual_actual, periods), 1e-10);
        // over three periods: 1/2 x (136/182 + 1 + 45/181)
        assertEquals(0.9979357659, frac("2024-03-01", "2025-03-01", BasisEnum.ICMA_Actual_actual, periods), 1e-10);
        // unadjusted periods: the first stub ends on the unadjusted Saturday 14 Sep, not on Monday 16 Sep
        periods = new FreqPeriodListBean(d("2024-03-14"), d("2025-03-14"), false, false, null, null,
                PayFrequeEnum.hyear, AdjustMethodEnum.forward, wc, false);
        assertEquals(166 / 368.0 + 78 / 362.0, frac("2024-04-01", "2024-12-01", BasisEnum.ICMA_Actual_actual, periods), 1e-10);
        // without periods ICMA falls back to the calendar-year split; other bases ignore them
        assertEquals(184 / 365.0 + 182 / 366.0, frac("2023-07-01", "2024-07-01", BasisEnum.ICMA_Actual_actual, null), 1e-10);
        assertEquals(0.25, frac("2024-01-01", "2024-03-31", BasisEnum.Actual_360, periods), 1e-10);
    }
}

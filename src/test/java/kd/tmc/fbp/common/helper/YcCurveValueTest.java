/*
 * Checks how YieldCurveHelper values a built curve: discount factors under several interpolation
 * types, zero and forward rates from those factors, the zero-rate table over a saved date axis,
 * and chart rates from marked structure rows. Before each test a fresh curve is built with one 3m
 * cash instrument, along with the three node dates and a map of their factors. Tests then switch
 * the curve's interptype or frequency field and call the helper. Expected values are worked out in
 * closed form by rate and lineZero, so each assertion shows its formula.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * YC3 values and YC4 tables of a built curve: factors 0.99, 0.975, 0.94 at days 182, 366, 731 after 15 Jan 2024
 * (Actual/365, annual compounding); the curve's first instrument is 3m cash at 2% (Actual/360).
 */
public class YcCurveValueTest {

    /**
     * Valuation date; every day count in the expected values runs from here.
     */
    private static final Date REF = d("2024-01-15");

    /**
     * Rebuilt by handIn before each test, so a frequency or interptype set by one test does not
     * reach the next.
     */
    private DynamicObject curve;
    private List<Date> dates;
    /**
     * Keyed by the same Date objects held in dates, so lookups rely on Date equality to the
     * millisecond.
     */
    private Map<Date, BigDecimal> dfs = new HashMap<>();

    private static Date d(String s) {
        return DateUtils.stringToDate(s, "yyyy-MM-dd");
    }

    private static double num(Object value) {
        // Helper results come back as Object; a result that is not a BigDecimal throws
        // ClassCastException and fails the test.
        return ((BigDecimal) value).doubleValue();
    }

    /** Annually compounded zero rate in %, over actual days from the reference date. */
    private static double rate(double df, String date) {
        // Dividing milliseconds by a day's length and rounding keeps whole days even when a
        // daylight-saving hour lies in between, e.g. 2025-01-15 gives 366 because 2024 is a leap
        // year.
        double days = Math.round((d(date).getTime() - REF.getTime()) / 86400000.0);
        // Inverts df = (1 + r)^(-days/365); for 0.975 over 366 days this gives about 2.557.
        return (Math.pow(df, -365 / days) - 1) * 100;
    }

    /** Linear continuously compounded zero rates between the nodes at days 366 and 731. */
    private static double lineZero(double days) {
        // Continuous rate per day at the 366-day node; zl is the same at the 731-day node.
        double zs = -Math.log(0.975) / 366;
        double zl = -Math.log(0.94) / 731;
        // The rate moves linearly across the 365 days between the nodes, e.g. day 547 lies 181/365
        // of the way; the factor is exp(-rate × days).
        return Math.exp(-(zs + (zl - zs) * (days - 366) / 365) * days);
    }

    private static DynamicObject set(DynamicObject obj, Object... values) {
        // Takes alternating field names and values, so the array needs an even length; e.g.
        // ("basis", "Actual_365") sets one field.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    @Before
    public void handIn() {
        // Actual/365 with annual compounding for the curve. The cash instrument has its own
        // Actual/360 basis and covers dates before the first node.
        curve = set(BusinessDataServiceHelper.newDynamicObject("tbd_yieldcurve"), "basis", "Actual_365", "frequency", "year",
                "bonddealtype", "swap", "adjustmethod", "forward");
        set(curve.getDynamicObjectCollection("fintoolentry").addNew(), "fintool_fin", "Cash", "isforcurve_fin", true, "term_fin", "3m",
                "midrate_fin", new BigDecimal(2), "adjmethod_fin", "forward", "basis_fin", "Actual_360");
        // Nodes at 182, 366 and 731 days after REF.
        dates = new ArrayList<>(Arrays.asList(d("2024-07-15"), d("2025-01-15"), d("2026-01-15")));
        dfs.put(dates.get(0), new BigDecimal("0.99"));
        dfs.put(dates.get(1), new BigDecimal("0.975"));
        dfs.put(dates.get(2), new BigDecimal("0.94"));
    }

    /**
     * Passes the first and last node dates as the curve's bounds, so the region of the asked date
     * decides between interpolation and extrapolation.
     */
    private double df(String interpType, String date) {
        curve.set("interptype", interpType);
        return num(YieldCurveHelper.zero_getDfByDate(curve, dates.get(0), dates.get(2), REF, d(date), dates, dfs));
    }

    @Test
    public void discountFactorOnLinearZeroRates() {
        // 15 Jul 2025 is day 547, between the 366- and 731-day nodes.
        assertEquals(lineZero(547), df("lineZeroRate", "2025-07-15"), 1e-12);
    }

    @Test
    public void discountFactorsRatesAndForwardsByRegion() {
        // A constant forward between nodes makes the log of the factor linear in days: 181 of the
        // 365 days past the 366-day node.
        assertEquals(0.975 * Math.pow(0.94 / 0.975, 181 / 365.0), df("perFwdRateCon", "2025-07-15"), 1e-12);
        // two knots: the spline is a straight line in days
        assertEquals(0.975 - 0.035 * 181 / 365.0, df("tripleSamp", "2025-07-15"), 1e-12);
        // On a node the stored factor comes back exactly, hence the zero tolerance.
        assertEquals(0.975, df("lineZeroRate", "2025-01-15"), 0);
        // past the last node: the last two nodes' constant forward
        assertEquals(0.975 * Math.pow(0.94 / 0.975, 730 / 365.0), df("lineZeroRate", "2027-01-15"), 1e-12);
        // before the first node: the cash's growth over 15 Mar..15 Apr, stretched to the 60 days from the reference date
        assertEquals(Math.pow(1 + 0.02 * 31 / 360, -60 / 31.0), df("lineZeroRate", "2024-03-15"), 1e-12);

        BigDecimal df = new BigDecimal("0.94");
        Date end = d("2026-01-15");
        // With the curve's annual frequency the zero rate equals rate(), over 731 days.
        assertEquals(rate(0.94, "2026-01-15"), num(YieldCurveHelper.struct_calZeroRate(curve, REF, end, df)), 1e-10);
        // Half-year frequency: two periods a year, so the exponent uses 2 × 731 = 1462 days and
        // the rate is doubled, in %.
        assertEquals((Math.pow(0.94, -365 / 1462.0) - 1) * 200,
                num(YieldCurveHelper.struct_calZeroRate(REF, PayFrequeEnum.hyear, BasisEnum.Actual_365, null, end, df)), 1e-10);
        curve.set("frequency", "day");
        // Frequency "day" gives the continuous rate, -ln(0.94) × 365/731, in %.
        assertEquals(-Math.log(0.94) * 36500 / 731, num(YieldCurveHelper.struct_calZeroRate(curve, REF, end, df)), 1e-10);
        curve.set("frequency", null);
        // Without a frequency no factor or rate is produced, and the map is empty.
        assertTrue(YieldCurveHelper.getDFOrZeroRate(curve, ReturnValTypeEnum.df, REF, null, dates, dates, dfs).isEmpty());

        curve.set("frequency", "year");
        Date mid = d("2025-01-15");
        List<Date> query = Arrays.asList(mid, end);
        // The df type returns the node factor itself.
        assertEquals(0.94, num(YieldCurveHelper.getDFOrZeroRate(curve, ReturnValTypeEnum.df, REF, null, query, dates, dfs).get(end)), 0);
        assertEquals(rate(0.975, "2025-01-15"), num(YieldCurveHelper.getDFOrZeroRate(curve, ReturnValTypeEnum.rate, REF, null, query, dates, dfs).get(mid)), 1e-10);
        // simple forward rate from the forward date over 365 days; on the forward date itself its zero rate
        Map<Date, BigDecimal> fwd = YieldCurveHelper.getDFOrZeroRate(curve, ReturnValTypeEnum.furrate, REF, mid, query, dates, dfs);
        // From 15 Jan 2025 to 15 Jan 2026 is 365 days, so the simple forward is (0.975/0.94 − 1) ×
        // 100 with an accrual factor of one.
        assertEquals((0.975 / 0.94 - 1) * 100, num(fwd.get(end)), 1e-8);
        assertEquals(rate(0.975, "2025-01-15"), num(fwd.get(mid)), 1e-10);
        // With the forward date on REF the start factor is 1, and the forward to the 366-day node
        // is (1/0.975 − 1) × 36500/366.
        fwd = YieldCurveHelper.getDFOrZeroRate(curve, ReturnValTypeEnum.furrate, REF, REF, query, dates, dfs);
        assertEquals((1 / 0.975 - 1) * 36500 / 366, num(fwd.get(mid)), 1e-8);
    }

    @Test
    public void zeroTableOverTheDateAxis() {
        // The axis is saved so zero_getZeroEntry can load it by id.
        DynamicObject axis = BusinessDataServiceHelper.newDynamicObject("tbd_dateaxis");
        set(axis.getDynamicObjectCollection("entrys").addNew(), "point", "1y");
        set(axis.getDynamicObjectCollection("entrys").addNew(), "point", "1y5m");
        SaveServiceHelper.save(new DynamicObject[]{axis});
        Long axisId = (Long) axis.getPkValue();
        DynamicObject first = curve.getDynamicObjectCollection("fintoolentry").get(0);
        List<Map<String, Object>> rows = YieldCurveHelper.zero_getZeroEntry(axisId, "lineZeroRate", "swap", REF, PayFrequeEnum.year,
                BasisEnum.Actual_365, null, AdjustMethodEnum.forward, null, first, dates, dfs);
        // One row per axis point.
        assertEquals(2, rows.size());
        // 1y from REF falls on 15 Jan 2025, which is on a node, so no interpolation is needed.
        assertEquals(d("2025-01-15"), rows.get(0).get("date_zero"));
        assertEquals(rate(0.975, "2025-01-15"), num(rows.get(0).get("zerorate_zero")), 1e-10);
        // 15 Jun 2025 is a Sunday: rolled to Monday, day 518
        assertEquals(d("2025-06-16"), rows.get(1).get("date_zero"));
        // Day 518 lies between the 366- and 731-day nodes, so lineZero gives the expected factor.
        assertEquals(lineZero(518), num(rows.get(1).get("disfactor_zero")), 1e-12);
        assertEquals(rate(lineZero(518), "2025-06-16"), num(rows.get(1).get("zerorate_zero")), 1e-9);
        // Without an adjust method the table is empty.
        assertTrue(YieldCurveHelper.zero_getZeroEntry(axisId, "lineZeroRate", "swap", REF, PayFrequeEnum.year,
                BasisEnum.Actual_365, null, null, null, first, dates, dfs).isEmpty());
        // With a single node and factor the helper throws instead of building the table.
        try {
            YieldCurveHelper.zero_getZeroEntry(axisId, "lineZeroRate", "swap", REF, PayFrequeEnum.year, BasisEnum.Actual_365,
                    null, AdjustMethodEnum.forward, null, first, dates.subList(0, 1), dfs);
            fail();
        } catch (KDBizException e) {
            // The exception carries this exact message text.
            assertEquals("收益率曲线构造及计算至少需要两个折现因子，请添加金融工具。", e.getMessage());
        }
    }

    @Test
    public void chartRatesFromMarkedStructureRows() {
        // Only rows marked isforcurve_struct should feed the chart; the unmarked 0.5 row on 1 Jun
        // 2025 would move the 518-day value if it were used.
        DynamicObjectCollection struct = curve.getDynamicObjectCollection("structentry");
        set(struct.addNew(), "date_struct", dates.get(0), "implieddf_struct", new BigDecimal("0.99"), "isforcurve_struct", true);
        set(struct.addNew(), "date_struct", dates.get(1), "implieddf_struct", new BigDecimal("0.97500000004"), "isforcurve_struct", true);
        set(struct.addNew(), "date_struct", d("2025-06-01"), "implieddf_struct", new BigDecimal("0.5"));
        set(struct.addNew(), "date_struct", dates.get(2), "implieddf_struct", new BigDecimal("0.94"), "isforcurve_struct", true);
        curve.set("interptype", "lineZeroRate");
        List<Date> chartDates = new ArrayList<>();
        // chartDates is filled by the call; the map passed in is empty.
        List<?> y = YieldCurveHelper.chart_getY(Arrays.asList(d("2025-01-15"), d("2025-06-16")), curve, REF, chartDates, new HashMap<>());
        // Three dates, one per marked row; the unmarked row is left out.
        assertEquals(3, chartDates.size());
        // factors are read at 10 places
        assertEquals(rate(0.975, "2025-01-15"), num(y.get(0)), 1e-10);
        assertEquals(rate(lineZero(518), "2025-06-16"), num(y.get(1)), 1e-9);
        // Clearing the adjust method gives an empty result.
        curve.set("adjustmethod", null);
        assertTrue(YieldCurveHelper.chart_getY(Arrays.asList(REF), curve, REF, new ArrayList<>(), new HashMap<>()).isEmpty());
        // a single node: nothing to extrapolate past it with
        assertTrue(YieldCurveHelper.chart_getY(Arrays.asList(d("2025-01-15")), "lineZeroRate", "swap", REF, PayFrequeEnum.year,
                BasisEnum.Actual_365, null, AdjustMethodEnum.forward, null, null, dates.subList(0, 1), dfs).isEmpty());
    }
}

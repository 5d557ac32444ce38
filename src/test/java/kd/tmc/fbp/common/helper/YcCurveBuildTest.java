/*
 * Tests YieldCurveHelper.fillAllDFByFintool, which bootstraps discount factors by date from a
 * curve's instrument entry into a map, and generateStructEntry, which writes them into the
 * structure entry. Curves are built in memory with reference date 2024-01-15. Each instrument row
 * defaults to curve use, forward adjustment, Actual/360 and yearly frequency, and extra field
 * pairs override these. Rather than comparing with fixed numbers, most checks reprice instruments
 * from the factors using a day fraction computed here.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** YC2: discount factors from a curve's instruments (Actual/360, rolled forward, no offset), checked by repricing them. */
public class YcCurveBuildTest {

    private static final Date REF = d("2024-01-15");

    private static Date d(String s) {
        return DateUtils.stringToDate(s, "yyyy-MM-dd");
    }

    /** Actual/360 fraction, counted apart from the library. */
    private static double a(String from, String to) {
        // Rounding the day count absorbs an hour's clock shift between dates. For example,
        // 2024-01-15 to 2024-04-15 is 91 days, giving 91 / 360 ≈ 0.2528.
        return Math.round((d(to).getTime() - d(from).getTime()) / 86400000.0) / 360.0;
    }

    private static DynamicObject curve(String bootstrap, String interpType, String bondDealType) {
        DynamicObject curve = BusinessDataServiceHelper.newDynamicObject("tbd_yieldcurve");
        curve.set("bootstrap", bootstrap);
        curve.set("basis", "Actual_365");
        curve.set("frequency", "year");
        curve.set("interptype", interpType);
        curve.set("bonddealtype", bondDealType);
        return curve;
    }

    private static DynamicObject row(DynamicObject curve, String tool, String term, String midRate, Object... more) {
        DynamicObject row = curve.getDynamicObjectCollection("fintoolentry").addNew();
        // These default pairs are applied first.
        Object[] values = {"fintool_fin", tool, "isforcurve_fin", true, "term_fin", term, "midrate_fin", new BigDecimal(midRate),
                "adjmethod_fin", "forward", "basis_fin", "Actual_360", "freq_fin", "year"};
        // more is applied after the defaults, so its pairs override them. Pairs alternate field
        // name and value.
        for (Object[] pairs : new Object[][]{values, more}) {
            for (int i = 0; i < pairs.length; i += 2) {
                row.set((String) pairs[i], pairs[i + 1]);
            }
        }
        return row;
    }

    /** Cash 3m, 6m, FRA 6x12, a future (3m), a 2y swap and a 3y 3.5% bond priced 100.50, yielding 3.3%. */
    private static DynamicObject everyKind(String bootstrap, String interpType, String bondDealType) {
        DynamicObject curve = curve(bootstrap, interpType, bondDealType);
        row(curve, "Cash", "3m", "2.0");
        row(curve, "Cash", "6m", "2.2");
        row(curve, "FRA", "6m", "2.6", "fra_fin", "6-12");
        row(curve, "Future", "3m", "2.4", "futureenddate_fin", "thirdWednesday", "futurecontract_fin", "Dec2023");
        row(curve, "Swap", "2y", "3.0");
        // An annual 3.5 coupon on 100 nominal, priced 100.50 and ending 2027-01-15, three years
        // after the reference date.
        row(curve, "Bond", "3y", "3.3", "couponrate_fin", new BigDecimal("3.5"), "price_fin", new BigDecimal("100.50"), "enddate_fin", d("2027-01-15"));
        return curve;
    }

    private static Map<Date, BigDecimal> build(DynamicObject curve) {
        Map<Date, BigDecimal> dfs = new HashMap<>();
        YieldCurveHelper.fillAllDFByFintool(curve, REF, new ArrayList<>(), dfs);
        return dfs;
    }

    private static double df(Map<Date, BigDecimal> dfs, String date) {
        return dfs.get(d(date)).doubleValue();
    }

    @Test
    public void bootstrapsCashAndSwap() {
        Map<Date, BigDecimal> dfs = build(everyKind("OnForward", "lineZeroRate", "swap"));
        // The six instruments yield seven distinct dates in the map.
        assertEquals(7, dfs.size());
        // Cash 3m: DF = 1 / (1 + 0.02 × 91/360) ≈ 0.99497.
        assertEquals(1 / (1 + 0.02 * a("2024-01-15", "2024-04-15")), df(dfs, "2024-04-15"), 1e-10);
        double df1 = df(dfs, "2025-01-15");
        double df2 = df(dfs, "2026-01-15");
        // The 2y swap's par rate is recomputed from the factors: (1 − DF2) / (DF1 × 366/360 + DF2
        // × 365/360) = 3%. The leap year 2024 makes the first period 366 days.
        assertEquals(0.03, (1 - df2) / (df1 * a("2024-01-15", "2025-01-15") + df2 * a("2025-01-15", "2026-01-15")), 1e-10);
    }

    @Test
    public void repricesEachKindOfInstrument() {
        DynamicObject curve = everyKind("OnYield", "perFwdRateCon", "swap");
        Map<Date, BigDecimal> dfs = build(curve);
        // The FRA 6x12 at 2.6% covers 184 days from 2024-07-15 to 2025-01-15. The ratio of the two
        // factors equals one simple-rate period.
        assertEquals(1 / (1 + 0.026 * a("2024-07-15", "2025-01-15")), df(dfs, "2025-01-15") / df(dfs, "2024-07-15"), 1e-9);
        // the future becomes the next quarterly contract, from its third Wednesday; with no cash before it,
        // its start factor stretches its own period's growth over the 65 days from the reference date
        assertEquals("Mar2024", curve.getDynamicObjectCollection("fintoolentry").get(3).getString("futurecontract_fin"));
        // Growth over the contract's 92 days, from 2024-03-20 to 2024-06-20, at 2.4%.
        double growth = 1 + 0.024 * a("2024-03-20", "2024-06-20");
        // The start factor is growth raised to −65/92, where 65 is the days from 2024-01-15 to
        // 2024-03-20.
        assertEquals(Math.pow(growth, -65 / 92.0), df(dfs, "2024-03-20"), 1e-9);
        assertEquals(1 / growth, df(dfs, "2024-06-20") / df(dfs, "2024-03-20"), 1e-9);
        // The bond reprices to its 100.50 price from the factors: 3.5 at one and two years, 103.5
        // at three.
        assertEquals(100.50, 3.5 * (df(dfs, "2025-01-15") + df(dfs, "2026-01-15")) + 103.5 * df(dfs, "2027-01-15"), 1e-7);

        // dealt as bonds: repriced from its yield over the 30/360 remaining term; a matured bond leaves the curve
        curve = everyKind("OnForward", "tripleSamp", "bond");
        // This bond ends on the reference date. The build clears its isforcurve_fin flag.
        DynamicObject matured = row(curve, "Bond", "1y", "2.0", "couponrate_fin", BigDecimal.ONE, "price_fin", new BigDecimal("99"), "enddate_fin", REF);
        dfs = build(curve);
        assertFalse(matured.getBoolean("isforcurve_fin"));
        // The price is discounted at the 3.3% yield over three whole years and rounded to cents,
        // about 100.56.
        double price = Math.round(100 * (3.5 / 1.033 + 3.5 / Math.pow(1.033, 2) + 103.5 / Math.pow(1.033, 3))) / 100.0;
        assertEquals(price, 3.5 * (df(dfs, "2025-01-15") + df(dfs, "2026-01-15")) + 103.5 * df(dfs, "2027-01-15"), 1e-7);
    }

    @Test
    public void forwardAndYieldBootstrapsFillTheGapsDifferently() {
        String[] dates = {"2024-01-15", "2025-01-15", "2026-01-15", "2027-01-15"};
        for (String bootstrap : new String[]{"OnForward", "OnYield"}) {
            DynamicObject curve = curve(bootstrap, "lineZeroRate", "swap");
            row(curve, "Cash", "6m", "2.2");
            row(curve, "Cash", "1y", "2.5");
            row(curve, "Swap", "3y", "3.0");
            Map<Date, BigDecimal> dfs = build(curve);
            double[] df = {1, 0, 0, 0};
            double[] fwd = new double[4];
            double[] par = new double[4];
            double annuity = 0;
            // For each year, this accumulates the Actual/360 annuity and derives the simple
            // forward rate and the par swap rate up to that date.
            for (int i = 1; i < 4; i++) {
                df[i] = df(dfs, dates[i]);
                annuity += df[i] * a(dates[i - 1], dates[i]);
                fwd[i] = (df[i - 1] / df[i] - 1) / a(dates[i - 1], dates[i]);
                par[i] = (1 - df[i]) / annuity;
            }
            // Both bootstraps must reprice the 3y swap at exactly 3%.
            assertEquals(bootstrap, 0.03, par[3], 1e-9);
            if ("OnYield".equals(bootstrap)) {
                // a 2y swap at the 3y rate is put in and solved first
                assertEquals(0.03, par[2], 1e-9);
            } else {
                // one rate solved for the last year; the 2nd year's forward moves towards it by days 366 / 731
                assertEquals(fwd[1] + (fwd[3] - fwd[1]) * 366 / 731.0, fwd[2], 1e-9);
            }
        }
    }

    @Test
    public void structureRowsFromTodaysBuild() {
        DynamicObject curve = curve("OnForward", "lineZeroRate", "swap");
        row(curve, "Cash", "3m", "2.0");
        row(curve, "Swap", "2y", "3.0");
        DynamicObjectCollection struct = curve.getDynamicObjectCollection("structentry");
        // A row dated REF exists before generation. After generation the entry holds exactly one
        // row per built date.
        struct.addNew().set("date_struct", REF);
        YieldCurveHelper.generateStructEntry(curve);
        List<Date> dates = new ArrayList<>();
        Map<Date, BigDecimal> dfs = new HashMap<>();
        // The structure is compared with a build from today's date, which is the date
        // generateStructEntry is expected to use.
        YieldCurveHelper.fillAllDFByFintool(curve, DateUtils.getCurrentDate(), dates, dfs);
        assertEquals(dates.size(), struct.size());
        for (int i = 0; i < dates.size(); i++) {
            assertEquals(dates.get(i), struct.get(i).getDate("date_struct"));
            assertEquals(dfs.get(dates.get(i)), struct.get(i).getBigDecimal("implieddf_struct"));
            // marked for the curve: the chart reads only such rows
            assertTrue(struct.get(i).getBoolean("isforcurve_struct"));
        }
        // without a frequency nothing is built and the rows stay
        curve.set("frequency", null);
        YieldCurveHelper.generateStructEntry(curve);
        assertEquals(dates.size(), struct.size());
    }
}

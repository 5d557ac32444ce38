/*
 * Checks YieldCurveHelper's bond price and its inverse. The price discounts each coupon and the
 * 100 redemption at the given rate under Actual/365, starting from the start date. The swap deal
 * type reads a term string, and the bond deal type reads a maturity date. bond_CalMidRate solves
 * for the rate that reproduces a price and returns it in percent, and the tests round-trip it
 * against the price.
 */
package kd.tmc.fbp.common;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BondDealTypeEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.YieldCurveHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class YcBondTest {

    /**
     * The stored values of the two deal types, which decide whether the term or the maturity date
     * is used.
     */
    private static final String SWAP = BondDealTypeEnum.swap.getValue();
    private static final String BOND = BondDealTypeEnum.bond.getValue();
    private static final BigDecimal COUPON = new BigDecimal("0.04");

    private static Date d(String s) {
        return DateUtils.stringToDate(s, "yyyy-MM-dd");
    }

    /**
     * end may be null, for deal types priced from the term or to test a missing maturity.
     */
    private static double price(String dealType, BigDecimal coupon, String rate, PayFrequeEnum freq, String term, String from, String end) {
        return YieldCurveHelper.bond_CalBondPrice(dealType, coupon, new BigDecimal(rate), freq, BasisEnum.Actual_365,
                term, d(from), end == null ? null : d(end)).doubleValue();
    }

    @Test
    public void priceOfThreeYearAnnualBond() {
        // 4/1.05 + 4/1.05^2 + 104/1.05^3
        assertEquals(97.27675, price(SWAP, COUPON, "0.05", PayFrequeEnum.year, "3y", "2024-01-15", null), 1e-5);
    }

    @Test
    public void pricesByDealTypeFrequencyAndStub() {
        double annual = 4 / 1.05 + 4 / Math.pow(1.05, 2) + 104 / Math.pow(1.05, 3);
        // bond style reads the maturity date; 30/360 days 1080 give the same three coupons
        assertEquals(annual, price(BOND, COUPON, "0.05", PayFrequeEnum.year, null, "2024-01-15", "2027-01-15"), 1e-9);
        // semi-annual: 2 per period discounted at 2.5%
        double semi = 0;
        for (int i = 1; i <= 4; i++) {
            semi += 2 / Math.pow(1.025, i);
        }
        semi += 100 / Math.pow(1.025, 4);
        assertEquals(semi, price(SWAP, COUPON, "0.05", PayFrequeEnum.hyear, "2y", "2024-01-15", null), 1e-9);
        // a stub of 275/365 years before two whole periods: flows 4, 4, 104 at t = s, s + 1, s + 2
        double s = 275 / 365.0;
        double stub = (4 + 4 / 1.05 + 104 / Math.pow(1.05, 2)) / Math.pow(1.05, s);
        assertEquals(stub, price(BOND, COUPON, "0.05", PayFrequeEnum.year, null, "2024-04-15", "2027-01-15"), 1e-9);
        // zero coupon: 100 discounted annually over Actual/365 (731 days)
        assertEquals(100 / Math.pow(1.03, 731 / 365.0), price(SWAP, BigDecimal.ZERO, "0.03", null, "2y", "2024-01-01", null), 1e-9);
        // missing inputs and a matured bond price at 0
        assertEquals(0, price(BOND, COUPON, "0.05", PayFrequeEnum.year, null, "2024-01-15", null), 0);
        assertEquals(0, price(SWAP, COUPON, "0.05", null, "3y", "2024-01-15", null), 0);
        // A start date equal to the maturity date leaves no flows, so the price is 0.
        assertEquals(0, price(BOND, COUPON, "0.05", PayFrequeEnum.year, null, "2027-01-15", "2027-01-15"), 0);
    }

    @Test
    public void yieldFromPriceInvertsThePrice() {
        BigDecimal rate = YieldCurveHelper.bond_CalMidRate(SWAP, new BigDecimal("97.27675"), COUPON, PayFrequeEnum.year,
                BasisEnum.Actual_365, "3y", d("2024-01-15"), null);
        // The rate comes back in percent: a price built at 0.05 gives 5.0.
        assertEquals(5.0, rate.doubleValue(), 1e-4);
        // Round trip through a stub period: a price made at 6.2% must solve back to 6.2.
        BigDecimal stubRate = YieldCurveHelper.bond_CalMidRate(BOND, BigDecimal.valueOf(price(BOND, COUPON, "0.062", PayFrequeEnum.year, null, "2024-04-15", "2027-01-15")),
                COUPON, PayFrequeEnum.year, BasisEnum.Actual_365, "2y9m", d("2024-04-15"), d("2027-01-15"));
        assertEquals(6.2, stubRate.doubleValue(), 1e-6);
        // no term: nothing is priced
        assertEquals(0, YieldCurveHelper.bond_CalMidRate(SWAP, new BigDecimal("97"), COUPON, PayFrequeEnum.year,
                BasisEnum.Actual_365, null, d("2024-01-15"), null).signum());
    }
}

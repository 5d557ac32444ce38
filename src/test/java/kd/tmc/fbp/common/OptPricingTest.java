/*
 * Pins OptionsBizHelper's option maths to reference figures. It covers the Black-76 value and
 * Greeks on a forward, the nodes and Greeks of a binomial tree, the Bjerksund-Stensland American
 * approximation, and the hedge amount for direct and reverse quotes. Shared constants supply the
 * forward, strike, term, volatility and discount factor, with ONE and PUT as the call and put
 * flags. Every result comes back as a BigDecimal, and near compares it as a double within a
 * tolerance.
 */
package kd.tmc.fbp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.tmc.fbp.common.bean.tc.TreePriceInfo;
import kd.tmc.fbp.common.helper.business.OptionsBizHelper;

/**
 * Expected figures come from the Garman-Kohlhagen formulas in spot terms (S = 7, r = 3%, r_f = 1%,
 * T = 0.5, sigma = 8%), computed apart from the library: F = S e^((r - r_f)T), Zq = e^(-rT).
 */
public class OptPricingTest {

    /**
     * F = 7 e^((0.03 - 0.01) * 0.5) = 7 e^0.01.
     */
    private static final BigDecimal F = new BigDecimal("7.070351169589175");
    private static final BigDecimal K = new BigDecimal("7.1");
    private static final BigDecimal T = new BigDecimal("0.5");
    private static final BigDecimal SIGMA = new BigDecimal("0.08");
    /**
     * ZQ = e^(-0.03 * 0.5) = e^(-0.015).
     */
    private static final BigDecimal ZQ = new BigDecimal("0.9851119396030626");
    private static final BigDecimal ONE = BigDecimal.ONE;
    private static final BigDecimal PUT = ONE.negate();

    /**
     * The BigDecimal is compared as a double, so each tolerance must also cover the helper's
     * rounding.
     */
    private static void near(double expected, BigDecimal actual, double tolerance) {
        assertEquals(expected, actual.doubleValue(), tolerance);
    }

    @Test
    public void black76PriceOfCall() {
        // Expected value is ZQ (F N(d1) - K N(d2)), with the d1 and d2 checked in the next test.
        near(0.14332066173752356, OptionsBizHelper.calculateOptionPV(F, K, T, SIGMA, ONE, ZQ, ONE), 2e-5);
    }

    @Test
    public void black76PutAndGreeks() {
        // d1 = (ln(F/K) + sigma^2 T / 2) / (sigma sqrt T). F sits just below K, so d1 is slightly
        // negative, and d2 = d1 - 0.08 * sqrt 0.5 = d1 - 0.05657.
        BigDecimal d1 = OptionsBizHelper.getD1(F, K, T, SIGMA);
        near(-0.04569032324261278, d1, 2e-5);
        near(-0.10225886573753659, OptionsBizHelper.getD2(d1, SIGMA, T), 2e-5);
        // the put comes back signed by D_k, as the premium caller multiplies by D_k again
        near(-0.1725280785704908, OptionsBizHelper.calculateOptionPV(F, K, T, SIGMA, ONE, ZQ, PUT), 2e-5);
        // Call delta = ZQ N(d1) = 0.98511 * 0.48178 = 0.47461, and the put delta is that minus ZQ.
        // The hedge ratio below is N(d1) without the discount, and for the put it is N(d1) - 1.
        near(0.4746057903679673, OptionsBizHelper.calculateBsmDelta(ONE, ZQ, ONE, F, T, K, SIGMA), 1e-5);
        near(0.4746057903679673 - 0.9851119396030626, OptionsBizHelper.calculateBsmDelta(ONE, ZQ, PUT, F, T, K, SIGMA), 1e-5);
        near(0.4817785383447928, OptionsBizHelper.calculateHedgeRatio(F, K, T, SIGMA, ONE), 1e-5);
        near(0.4817785383447928 - 1, OptionsBizHelper.calculateHedgeRatio(F, K, T, SIGMA, PUT), 1e-5);
        // Gamma = ZQ n(d1) / (F sigma sqrt T) and vega = ZQ F n(d1) sqrt T. Neither method takes a
        // call/put flag, so each is checked once.
        near(0.9815814823835955, OptionsBizHelper.calculateEuroBsmGamma(ONE, ZQ, F, T, K, SIGMA), 2e-6);
        near(1.962765057599459, OptionsBizHelper.calculateEuroBsmVega(ONE, ZQ, F, T, K, SIGMA), 2e-5);
        BigDecimal r = new BigDecimal("0.03");
        BigDecimal rf = new BigDecimal("0.01");
        // Theta takes r and r_f separately and a call/put flag. The tight 1e-8 tolerance fits its
        // small size.
        near(-0.0006018731741444768, OptionsBizHelper.calculateEuroBsmTheta(ONE, ZQ, F, T, K, SIGMA, ONE, r, rf), 1e-8);
        near(-0.00021808680975853682, OptionsBizHelper.calculateEuroBsmTheta(ONE, ZQ, F, T, K, SIGMA, PUT, r, rf), 1e-8);
        // getN_d is the standard normal density: n(0.5) = e^(-0.125) / sqrt(2 pi) = 0.35207.
        near(0.3520653267642995, OptionsBizHelper.getN_d(new BigDecimal("0.5")), 1e-12);
        // getFlagByTradeType maps "put" to -1 and "call" to 1, the same flags passed to the
        // pricing methods.
        assertEquals(PUT, OptionsBizHelper.getFlagByTradeType("put"));
        assertEquals(ONE, OptionsBizHelper.getFlagByTradeType("call"));
    }

    @Test
    public void binomialTreeNodesAndGreeks() {
        // u = e^(sigma sqrt dt) with dt = 0.125, and d = 1/u further down, so an up move followed
        // by a down move returns to the same price.
        BigDecimal u = BigDecimal.valueOf(Math.exp(0.08 * Math.sqrt(0.125)));
        TreePriceInfo[][] call = OptionsBizHelper.binaryTreePricing(new BigDecimal("0.125"), u, F, ONE, K, 4, "call", "european", ONE, ONE);
        // The put tree is American, which is what the early-exercise loop below relies on.
        TreePriceInfo[][] put = OptionsBizHelper.binaryTreePricing(new BigDecimal("0.125"), u, F, ONE, K, 4, "put", "american", ONE, ONE);
        double d = 1 / u.doubleValue();
        // root: backward induction over the tree's 3 steps (columns 0..N-1), undiscounted and at e^(-0.03 * 0.125) a step
        near(0.13545481875417623, call[0][0].getPv(), 1e-5);
        BigDecimal disc = BigDecimal.valueOf(Math.exp(-0.03 * 0.125));
        near(0.13393949173957972, OptionsBizHelper.binaryTreePricing(new BigDecimal("0.125"), u, F, ONE, K, 4, "call", "european", disc, disc)[0][0].getPv(), 1e-5);
        // node (j, i): i up moves and j - i down moves from F
        near(F.doubleValue() * Math.pow(u.doubleValue(), 2) * d, call[3][2].getInterestPrice(), 1e-5);
        near(Math.max(F.doubleValue() * Math.pow(u.doubleValue(), 2) * d - 7.1, 0), call[3][2].getExercisePrice(), 1e-5);
        // put[2][0] is two down moves, F d^2, so its exercise value is K minus that, floored at 0.
        near(Math.max(7.1 - F.doubleValue() * Math.pow(d, 2), 0), put[2][0].getExercisePrice(), 1e-5);
        // an American node is worth at least its immediate exercise
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i <= j; i++) {
                assertTrue(put[j][i].getPv().compareTo(put[j][i].getExercisePrice()) >= 0);
            }
        }
        // Tree delta is the slope between the two nodes of column 1.
        double delta = (call[1][1].getPv().doubleValue() - call[1][0].getPv().doubleValue())
                / (call[1][1].getInterestPrice().doubleValue() - call[1][0].getInterestPrice().doubleValue());
        near(delta, OptionsBizHelper.calculateTreeDelta(call), 1e-6);
        double up = (call[2][2].getPv().doubleValue() - call[2][1].getPv().doubleValue())
                / (call[2][2].getInterestPrice().doubleValue() - call[2][1].getInterestPrice().doubleValue());
        double down = (call[2][1].getPv().doubleValue() - call[2][0].getPv().doubleValue())
                / (call[2][1].getInterestPrice().doubleValue() - call[2][0].getInterestPrice().doubleValue());
        // Gamma is the change between the two column-2 slopes divided by half the span of the
        // outer nodes, hence the factor 2.
        double gamma = 2 * (up - down) / (call[2][2].getInterestPrice().doubleValue() - call[2][0].getInterestPrice().doubleValue());
        near(gamma, OptionsBizHelper.calculateTreeGamma(call), 1e-4);
    }

    @Test
    public void americanApproximation() {
        // Bjerksund-Stensland (1993) call, S = 42, K = 40, T = 0.75, r = 4%, b = -4%, sigma = 35%: 5.2704
        BigDecimal call = OptionsBizHelper.americanCal(ONE, ONE, new BigDecimal(40), new BigDecimal(42),
                new BigDecimal("0.75"), new BigDecimal("0.04"), new BigDecimal("-0.04"), new BigDecimal("0.35"));
        near(5.270403878797566, call, 1e-4);
        // the put through the put-call transformation the premium caller uses: (S, K, r - b, -b)
        BigDecimal put = OptionsBizHelper.americanCal(ONE, ONE, new BigDecimal(42), new BigDecimal(40),
                new BigDecimal("0.75"), new BigDecimal("0.08"), new BigDecimal("0.04"), new BigDecimal("0.35"));
        near(4.361278526981895, put, 1e-4);
        // Ao scales and Zd discounts the premium
        near(2 * 0.99 * 5.270403878797566, OptionsBizHelper.americanCal(new BigDecimal(2), new BigDecimal("0.99"),
                new BigDecimal(40), new BigDecimal(42), new BigDecimal("0.75"), new BigDecimal("0.04"),
                new BigDecimal("-0.04"), new BigDecimal("0.35")), 2e-4);
    }

    @Test
    public void hedgeAmountDirectAndReverseQuote() {
        // Direct quote: 7 * 0.5 / 0.99 * 10000 = 35353.5. The reverse quote negates the result and
        // divides by the spot instead: -0.5 / (0.99 * 7) * 10000 = -721.5.
        near(7 * 0.5 / 0.99 * 10000, OptionsBizHelper.calculateHedgeAmount(true, new BigDecimal(7), new BigDecimal("0.5"), new BigDecimal("0.99")), 1e-4);
        near(-0.5 / (0.99 * 7) * 10000, OptionsBizHelper.calculateHedgeAmount(false, new BigDecimal(7), new BigDecimal("0.5"), new BigDecimal("0.99")), 1e-4);
    }
}

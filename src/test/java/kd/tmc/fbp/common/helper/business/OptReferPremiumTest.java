/*
 * Checks the reference premium that OptionsBizHelper.getReferPremiumOption computes for FX option
 * bills, read through ModelAgent, at spot 7.2 on a P&L row of 1,000,000 CNY dated 1 Mar 2024.
 * One-time setup saves a call with specified rates and a price rule that maps a CNY market to a
 * flat 3% curve and a USD market to a flat 2% curve. It also saves a call valued on those curves
 * and two bills that sell USD instead of CNY. Expected premiums are fixed figures with a 0.5
 * tolerance. Tests change fields and save the bill again before valuing it once more.
 */
package kd.tmc.fbp.common.helper.business;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;

public class OptReferPremiumTest {

    /**
     * Spot passed to every valuation.
     */
    private static final BigDecimal SPOT = new BigDecimal("7.2");

    private static DynamicObject cny;
    private static DynamicObject specBill;
    private static DynamicObject curveBill;
    private static DynamicObject reversedSpecBill;
    private static DynamicObject reversedCurveBill;

    /**
     * Returns the saved object so calls can be chained.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject basedata(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        return save(obj);
    }

    /** A zero-rate curve, continuously compounded, flat at the given rate from 1 month to 2 years. */
    private static DynamicObject flatCurve(String rate) {
        DynamicObject curve = BusinessDataServiceHelper.newDynamicObject("tbd_yieldcurve");
        // Marks the curve as a zero-rate curve, so each instrument's midrate is taken as its zero
        // rate.
        curve.set("zerorate", true);
        curve.set("basis", "Actual_365");
        // Frequency "day" is the continuous convention, as YcCurveValueTest shows for
        // struct_calZeroRate.
        curve.set("frequency", "day");
        curve.set("interptype", "lineZeroRate");
        curve.set("bonddealtype", "swap");
        // Two nodes at the same rate make the curve flat between 1 month and 2 years.
        for (String term : new String[]{"1m", "2y"}) {
            DynamicObject row = curve.getDynamicObjectCollection("fintoolentry").addNew();
            row.set("fintool_fin", "Cash");
            row.set("isforcurve_fin", true);
            row.set("term_fin", term);
            row.set("midrate_fin", new BigDecimal(rate));
            row.set("adjmethod_fin", "forward");
            row.set("basis_fin", "Actual_365");
        }
        return save(curve);
    }

    private static DynamicObject option(boolean isSpecRate) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("tm_forex_options");
        // A European call expiring 2 Sep 2024 and settling 4 Sep, with strike 7.1 and 5%
        // volatility.
        bill.set("optiontype", "european");
        bill.set("tradetype", "call");
        bill.set("bizdate", DateUtils.stringToDate("2024-02-01", "yyyy-MM-dd"));
        bill.set("adjexpiredate", DateUtils.stringToDate("2024-09-02", "yyyy-MM-dd"));
        bill.set("adjustsettledate", DateUtils.stringToDate("2024-09-04", "yyyy-MM-dd"));
        bill.set("settledelay", 2);
        bill.set("exchangerate", new BigDecimal("7.1"));
        bill.set("pair", "USD/CNY");
        bill.set("fxquote", "USD/CNY");
        bill.set("calculatecurrency", cny);
        bill.set("sellcurrency", cny);
        bill.set("volatility", new BigDecimal("5"));
        // True values on the specified rates below; false values through the price rule's curves.
        bill.set("isspecrate", isSpecRate);
        // Specified rates in %: 2.5 for the sell currency, 4 for the other side.
        bill.set("sellcurrencyrate", new BigDecimal("2.5"));
        bill.set("currencyrate", new BigDecimal("4"));
        return bill;
    }

    @BeforeClass
    public static void handIn() {
        cny = basedata("bd_currency", "CNY");
        // Saved before any market or price rule exists, so this bill can only use its specified
        // rates.
        specBill = save(option(true));
        DynamicObject cnyMarket = basedata("tbd_market", "CNY-M");
        DynamicObject usdMarket = basedata("tbd_market", "USD-M");
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("tbd_pricerule");
        rule.set("number", "PR1");
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("entrys");
        // CNY market to the 3% curve, USD market to the 2% curve.
        Object[][] picks = {{cnyMarket, flatCurve("3")}, {usdMarket, flatCurve("2")}};
        for (Object[] pick : picks) {
            DynamicObject row = rows.addNew();
            row.set("market", pick[0]);
            row.set("yieldtype", "ref");
            row.set("yieldcurve", pick[1]);
        }
        save(rule);
        curveBill = option(false);
        curveBill.set("pricerule", rule);
        // Selling CNY, so the sell side takes the 3% CNY curve and the buy side the 2% USD curve.
        curveBill.set("sellmarket", cnyMarket);
        curveBill.set("buymarket", usdMarket);
        save(curveBill);
        // selling USD against CNY: the quote is reversed, the buy side (CNY, 3%) gives the discounting rate
        DynamicObject usd = basedata("bd_currency", "USD");
        reversedSpecBill = option(true);
        reversedCurveBill = option(false);
        for (DynamicObject bill : new DynamicObject[]{reversedSpecBill, reversedCurveBill}) {
            // The specified rates of 2 and 3 match the curves' 2% and 3% on the swapped sides.
            bill.set("sellcurrency", usd);
            bill.set("sellcurrencyrate", new BigDecimal("2"));
            bill.set("currencyrate", new BigDecimal("3"));
            bill.set("pricerule", rule);
            bill.set("sellmarket", usdMarket);
            bill.set("buymarket", cnyMarket);
            save(bill);
        }
    }

    private static DynamicObject plInfo() {
        DynamicObject pl = BusinessDataServiceHelper.newDynamicObject("tm_forex_plinfo");
        // Valuation date: 185 days to the 2 Sep expiry and 187 to the 4 Sep settlement.
        pl.set("updatedate", DateUtils.stringToDate("2024-03-01", "yyyy-MM-dd"));
        pl.set("bizrestamt", new BigDecimal("1000000"));
        pl.set("plcurrency", cny);
        return pl;
    }

    private static double premium(DynamicObject bill, BigDecimal... rates) {
        // A new P&L row on each call; rates stay empty unless a test passes them.
        return OptionsBizHelper.getReferPremiumOption(new ModelAgent(bill), SPOT, plInfo(), rates).doubleValue();
    }

    @Test
    public void valuesTheOptionWithSpecifiedRatesAndWithTheYieldCurve() {
        // Black-76 on 1,000,000, spot 7.2, strike 7.1, 5% vol, 185 days to expiry, 187 to settlement:
        // discounted at the specified 2.5% (e^-0.025*187/365.25), then on the flat 3% curve (e^-0.03*187/365)
        assertEquals(157211.45, premium(specBill), 0.5);
        assertEquals(156807.87, premium(curveBill), 0.5);
    }

    @Test
    public void reversedQuoteTakesTheSameRatesOnBothPaths() {
        // specified rates and curves at the same 3% / 2% agree up to their day counts (365.25 against 365)
        assertEquals(21779.10, premium(reversedSpecBill), 0.5);
        assertEquals(21778.87, premium(reversedCurveBill), 0.5);
        // Switching to American exercise moves both premiums, and the two paths no longer agree as
        // closely.
        for (DynamicObject bill : new DynamicObject[]{reversedSpecBill, reversedCurveBill}) {
            bill.set("optiontype", "american");
            save(bill);
        }
        assertEquals(19386.72, premium(reversedSpecBill), 0.5);
        assertEquals(19390.55, premium(reversedCurveBill), 0.5);
    }

    @Test
    public void takesPassedRatesFirstAndGivesZeroWithoutPlInfoVolatilityOrTime() {
        // rates = {volatility, quote-currency rate, underlying rate}; a put at the same inputs
        assertEquals(157211.45, premium(curveBill, new BigDecimal("5"), new BigDecimal("4"), new BigDecimal("2.5")), 0.5);
        // Saved as a call, then changed to a put and saved again.
        DynamicObject put = save(option(true));
        put.set("tradetype", "put");
        save(put);
        assertEquals(58483.24, premium(put), 0.5);
        put.set("volatility", null);
        // Expiry equal to the valuation date leaves no time to expiry.
        put.set("adjexpiredate", DateUtils.stringToDate("2024-03-01", "yyyy-MM-dd"));
        save(put);
        // No volatility and no time give zero.
        assertEquals(0, premium(put), 0);
        put.set("volatility", new BigDecimal("5"));
        save(put);
        // Volatility is back, but with no time the result is still zero.
        assertEquals(0, premium(put), 0);
        // Without a P&L row the premium is zero.
        assertEquals(0, OptionsBizHelper.getReferPremiumOption(new ModelAgent(specBill), SPOT, null).signum());
    }
}

/*
 * Saves deposits, wealth products, their releases and redemptions, and revenue bills for one org,
 * then checks InvestCommonHelper.getAllViewData at 2024-06-15. bill and redeem fill the fields
 * both kinds of bill share. view passes one org filter into both filter slots of the
 * InvestRequest, along with optional periods and an org view used for conversion.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.CashData.d;
import static kd.tmc.fbp.common.helper.CashData.entry;
import static kd.tmc.fbp.common.helper.CashData.put;
import static kd.tmc.fbp.common.helper.CashData.save;
import static kd.tmc.fbp.common.helper.CashData.table;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;

/** CASH8: investment balances of deposits and wealth products, and their profit per period. */
public class CashInvestTest {

    private CashData w;

    /**
     * Deposits take interestrate and intdate, products take planrevenue and valuedate, and both
     * default to a 2024 term. Pairs in more override these defaults because they are set later.
     */
    private long bill(String entity, String no, int amount, double rate, Object... more) {
        boolean dep = "cim_deposit".equals(entity);
        return put(entity, "billno", no, "billstatus", "C", "tradechannel", "offline", "org", w.org, "currency", w.cny,
                "amount", amount, dep ? "interestrate" : "planrevenue", rate, dep ? "intdate" : "valuedate",
                "2024-01-01", "expiredate", "2024-12-31", more);
    }

    private void redeem(String entity, long bill, String date, Object... more) {
        save(entity, "billstatus", "C", "tradechannel", "offline", "finbillno", bill, "redeemdate", date, more);
    }

    private DataSet view(List<Object[]> periods, Long orgView) {
        QFilter org = new QFilter("org", "=", w.org);
        return InvestCommonHelper.getAllViewData(
                new InvestRequest("iv", d("2024-06-15"), w.cny, orgView, periods, org, org));
    }

    @Test
    public void balancesNetOfReleasesAndRedemptionsWithTerms() {
        w = new CashData("B");
        long dep = bill("cim_deposit", "D1", 1000, 2, "expiredate", "2024-06-15");
        redeem("cim_release", dep, "2024-03-01", "amount", 200);
        redeem("cim_release", dep, "2024-06-16", "amount", 100);
        long fin = bill("cim_finsubscribe", "F1", 500, 3, "redeemway", "amount_redeem", "expiredate", "2025-03-31");
        redeem("cim_redeem", fin, "2024-02-01", "redeemway", "amount_redeem", "amount", 100);
        bill("cim_finsubscribe", "F2", 50, 3, "valuedate", "2023-01-01", "expiredate", "2024-01-01");
        bill("cim_finsubscribe", "F3", 60, 3, "expiredate", null);
        // D1 keeps 1000 − 200 = 800 because the 06-16 release is after the view date, and its term
        // from 01-01 to 06-15 is 5m14d with 0d left. F1 keeps 500 − 100 = 400. F2 expired on
        // 2024-01-01 and shows a residual of -1d, and F3 has no expiry, so both of its terms are
        // blank.
        assertEquals("D1 800 800 1000 2 2 06-15 5m14d 0d; F1 400 400 500 3 3 06-15 1y2m30d 9m16d; "
                + "F2 50 50 50 3 3 06-15 1y -1d; F3 60 60 60 3 3 06-15  ", table(view(null, null), "billno", "amount",
                "originalamount", "initialamount", "frate", "initialrate", "bizdate", "term", "residueterm"));
    }

    private static List<Object[]> firstHalf() {
        return Collections.singletonList(new Object[]{d("2024-01-01"), d("2024-06-30"), "H1"});
    }

    @Test
    public void realProfitOfRevenueBillsAndRedemptionsAndExpectedProfitOnTheRest() {
        w = new CashData("R");
        long dep = bill("cim_deposit", "D1", 1000, 3.65, "lastrevenuedate", "2024-03-31");
        entry(save("cim_dptrevenue", "billstatus", "C", "sourcebillid", dep, "actpreinstamt", 9,
                "revenuesort", "accrual"), "entrys", "instprincipalamt", 1000, "inststartdate", "2024-01-01",
                "instenddate", "2024-03-31", "instdays", 91, "ratetrandays", 365, "rate", 3.65, "instamt", 9.1);
        long f2 = bill("cim_finsubscribe", "F2", 1000, 3.6, "redeemway", "copies_redeem", "iopv", 1,
                "surpluscopies", 600, "basis", "Actual_360");
        redeem("cim_redeem", f2, "2024-04-01", "redeemway", "copies_redeem", "copies", 400, "realrevenue", 5);
        long f3 = bill("cim_finsubscribe", "F3", 1000, 4, "redeemway", "amount_redeem", "endinstdate", "2024-03-31");
        redeem("cim_redeem", f3, "2024-05-01", "redeemway", "amount_redeem", "amount", 200);
        entry(save("cim_revenue", "billstatus", "C", "datasource", "revenue", "finbillno", f3, "amount", 10,
                "revenuesort", "accrual"), "entrys", "startdate", "2024-01-01", "enddate", "2024-03-31", "days", 91,
                "finamount", 1000, "eplanrevenue", 4, "convertdays", 365, "erevenueamount", 10);
        // Rates are worked back from amounts. D1's accrual uses the bill's 9, so 9/1000 × 365/91 =
        // 3.6099%, and its remaining 92 days expect 1000 × 3.65% × 92/365 = 9.2. F2's 400 redeemed
        // copies earned 5, so 5/400 × 360/91 = 4.945% on the Actual_360 basis, and the 600 left
        // expect 600 × 3.6% × 182/360 = 10.92. avgprinciple weights principal by days over the
        // 182-day half: 1000 × 91/182 = 500.
        assertEquals("D1 accrual 10 1000 1000 01-01 03-31 91 365 3.60989011 9 500; "
                + "D1 expected 10 1000 1000 03-31 06-30 92 365 3.65 9.2 505.49451; "
                + "F2 expected 30 600 600 01-01 06-30 182 360 3.6 10.92 600; "
                + "F2 redeem_revenue 30 600 400 01-01 03-31 91 360 4.94505495 5 200; "
                + "F3 accrual 20 800 1000 01-01 03-31 91 365 4.01098901 10 500; "
                + "F3 expected 20 800 800 03-31 06-30 92 365 4 8.06575342 404.395608", table(view(firstHalf(), null),
                "billno", "revenuesort", "billtype", "amount", "principle", "startdate", "enddate", "days",
                "convertdays", "expectrate", "expectprofit", "avgprinciple"));
    }

    @Test
    public void floatRateDepositSplitAtEachReferenceRateChangeAndConverted() {
        w = new CashData("F");
        DynamicObject rate = save("tbd_referencerate", "name", "LPR");
        entry(rate, "entrys", "effectdate", "2024-01-01", "rate", 3);
        entry(rate, "entrys", "effectdate", "2024-04-01", "rate", 3.5);
        // Float rate of LPR plus a float of 10: 3 + 0.1 = 3.1% until 04-01, then 3.5 + 0.1 = 3.6%.
        bill("cim_deposit", "D2", 1000, 3, "currency", w.usd, "interesttype", "float", "referencerate", rate,
                "ratesign", "add", "ratefloatpoint", 10);
        // Converted at 7, principal is 7000 and averages 3500 over 91 of 182 days. The expected
        // profit 54.1016 matches 1000 × 3.1% × 91/365 = 7.7288 USD times 7.
        assertEquals("01-01 03-31 3.1 91 54.1016 7000 3500 7000 3.6; 04-01 06-30 3.6 91 62.8271 7000 3500 7000 3.6",
                table(view(firstHalf(), w.view), "startdate", "enddate", "expectrate", "days", "expectprofit",
                        "principle", "avgprinciple", "amount", "frate"));
    }
}

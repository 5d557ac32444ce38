/*
 * Sets up accounts, bank balances, restriction bills, deposits and wealth products for one org,
 * and checks the cash position that CashFundsCommonHelper reports at 2024-06-15. Each test calls
 * world first, which builds the CashData org and two account properties and registers the margin
 * property as a restricted-fund usage. The small save helpers fix the defaults, and funds wraps a
 * CashFundsRequest for getFundDatas or getTrendFundDatas. Other tests call getDeposit,
 * getFinsubScribe, getAccountIds and getLastAnyMonth directly, and rows are compared as
 * CashData.table strings.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.CashData.d;
import static kd.tmc.fbp.common.helper.CashData.put;
import static kd.tmc.fbp.common.helper.CashData.save;
import static kd.tmc.fbp.common.helper.CashData.table;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;

/** CASH1-CASH4: cash position of accounts, deposits and wealth products, restricted split and conversion. */
public class CashFundsTest {

    /**
     * Query date of every test; bills dated after it are expected to be ignored.
     */
    private static final String Q = "2024-06-15";
    private CashData w;
    private long plain;
    private long margin;
    private List<Long> orgs;

    private void world(String tag) {
        w = new CashData(tag);
        orgs = Collections.singletonList(w.org);
        plain = put("bd_accountproperty", "name", "一般户");
        margin = put("bd_accountproperty", "name", "保证金户");
        // Registers the margin property as a restricted usage, which makes A2 in the first test
        // report its whole balance as restricted.
        save("am_restrictedfundusage", "usage", margin, "enable", "1");
    }

    private long account(String no, long property, Object... more) {
        return put("bd_accountbanks", "bankaccountnumber", no, "openorg", w.org, "acctproperty", property,
                "bank", w.bank, "opendate", "2024-01-01", more);
    }

    /**
     * date and end bound the span the balance holds for: most tests use 9999-12-31 for a balance
     * still in force, and the trend test uses null.
     */
    private void balance(long acct, String date, String end, int amount, int vali, Object... more) {
        save("bei_bankbalance", "company", w.org, "accountbank", acct, "currency", w.cny, "bizdate", date,
                "enddate", end, "amount", amount, "valibalance", vali, more);
    }

    /**
     * Restriction bill (businesstype 1) on an account; lift saves the matching release
     * (businesstype 2), which names this bill's billno in srcbillno.
     */
    private void restrict(String no, String status, long acct, int amount, String date) {
        save("am_restrictedfundsmanager", "billno", no, "billstatus", status, "businesstype", "1", "org", w.org,
                "bankacct", acct, "currency", w.cny, "restrictedamt", amount, "restricteddate", date);
    }

    private void lift(String src, long acct, int amount, String date) {
        save("am_restrictedfundsmanager", "billstatus", "C", "businesstype", "2", "org", w.org, "bankacct", acct,
                "srcbillno", src, "thistimeunblockamt", amount, "liftdate", date);
    }

    private long deposit(String no, String type, int amount, String intdate, Object... more) {
        return put("cim_deposit", "billno", no, "billstatus", "C", "bizstatus", "", "tradechannel", "offline",
                "org", w.org, "investvarieties", put("cim_investvarieties", "investtype", type), "intdate", intdate,
                "currency", w.cny, "amount", amount, "interestrate", 2, more);
    }

    private void release(long dep, String date, int amount) {
        save("cim_release", "billstatus", "C", "tradechannel", "offline", "org", w.org, "finbillno", dep,
                "redeemdate", date, "amount", amount);
    }

    /**
     * way is copies_redeem or amount_redeem, and iopv converts redeemed copies into amount, as
     * productsPerMonthEndByCopiesRedeemedUpToEachDate shows.
     */
    private long product(String no, String way, int amount, double iopv, String value, Object... more) {
        return put("cim_finsubscribe", "billno", no, "billstatus", "C", "finservicestatus", "", "tradechannel",
                "offline", "org", w.org, "valuedate", value, "redeemway", way, "amount", amount, "iopv", iopv,
                "planrevenue", 3, "currency", w.cny, more);
    }

    /**
     * A positive copies count makes this a copies redemption; otherwise it is an amount
     * redemption.
     */
    private void redeem(long fin, String status, String date, int copies, int amount) {
        save("cim_redeem", "billstatus", status, "tradechannel", "offline", "finbillno", fin, "redeemdate", date,
                "copies", copies, "amount", amount, "redeemway", copies > 0 ? "copies_redeem" : "amount_redeem");
    }

    /**
     * lastYear asks for month-end rows as well as the query day, and trend switches the call to
     * getTrendFundDatas.
     */
    private DataSet funds(boolean lastYear, boolean trend) {
        CashFundsRequest r = new CashFundsRequest();
        r.setAlgoKey("cash");
        r.setOrgIds(orgs);
        r.setQueryDate(d(Q));
        r.setIncludeLastYear(lastYear);
        r.setOrgViewId(w.view);
        r.setBaseCurrency(w.cny);
        return trend ? CashFundsCommonHelper.getTrendFundDatas(r) : CashFundsCommonHelper.getFundDatas(r);
    }

    @Test
    public void fundPositionOfAccountsDepositsAndProducts() {
        world("P");
        long a1 = account("A1", plain);
        balance(a1, "2024-06-10", "9999-12-31", 1000, 900);
        balance(account("A2", margin), "2024-06-14", "9999-12-31", 100, 100, "currency", w.usd);
        restrict("R1", "C", a1, 300, "2024-06-01");
        lift("R1", a1, 100, "2024-06-05");
        release(deposit("D1", "fixed", 500, "2024-03-01"), "2024-05-01", 200);
        redeem(product("F1", "copies_redeem", 1000, 1, "2024-02-01", "currency", w.usd), "C", "2024-06-01", 400, 0);
        // A1 holds 1000 with 300 restricted and 100 lifted, so 200 is restricted and 800
        // available, and the 100 gap implied by its valibalance is not used. A2 is a margin
        // account, so its 100 USD (700 at rate 7) is wholly restricted. D1 keeps 500 − 200 = 300
        // at 2%, and F1 keeps 1000 − 400 copies = 600 USD, shown as 4200.
        assertEquals("- D1 300 300 0 300 3 2 非受限; - F1 4200 600 0 4200 6 3 非受限; "
                + "A1  1000 1000 200 800 1 0 非受限; A2  700 100 700 0 1 0 受限", table(funds(false, false),
                "bankaccountnumber", "detailbillno", "amount", "amountoriginal", "realrestrictedamt", "realvalibalance",
                "fundtype", "frate", "limitusage"));
    }

    @Test
    public void restrictedPartFromBillsElseFromTheBalanceAndNeverAboveTheAmount() {
        world("R");
        long a2 = account("A2", plain);
        long a3 = account("A3", plain);
        // A1 has no bills, so its restricted part is amount less valibalance: 1000 − 700 = 300.
        balance(account("A1", plain), Q, "9999-12-31", 1000, 700);
        balance(a2, Q, "9999-12-31", 1000, 1000);
        balance(a3, Q, "9999-12-31", 100, 100);
        balance(account("A4", plain), Q, "9999-12-31", -50, 200);
        // For A2 only R1 and R2 count, because R3 has status A and R4 is dated after the query.
        // R2's lift also falls after the query, so the restricted part is 300 − 100 + 200 = 400.
        restrict("R1", "C", a2, 300, "2024-06-01");
        restrict("R2", "C", a2, 200, Q);
        restrict("R3", "A", a2, 999, "2024-06-01");
        restrict("R4", "C", a2, 999, "2024-06-16");
        lift("R1", a2, 100, "2024-06-10");
        lift("R2", a2, 50, "2024-06-16");
        // R5 restricts 500 on an account holding 100, and the expected restricted part is capped
        // at 100.
        restrict("R5", "C", a3, 500, "2024-06-01");
        // A4's negative amount is expected to come out as zeros in every column.
        assertEquals("A1 1000 300 700; A2 1000 400 600; A3 100 100 0; A4 0 0 0",
                table(funds(false, false), "bankaccountnumber", "amount", "realrestrictedamt", "realvalibalance"));
    }

    @Test
    public void lastYearKeepsTheNewestBalanceOfEachMonthEndWindow() {
        world("Y");
        long a1 = account("A1", plain);
        // Four consecutive balances of A1; each date takes the balance whose window covers it:
        // 04-30 gives 100, 05-31 gives 200 (the 150 window ends 05-25) and 06-15 gives 300.
        balance(a1, "2024-04-20", "2024-05-20", 100, 100);
        balance(a1, "2024-05-20", "2024-05-25", 150, 150);
        balance(a1, "2024-05-25", "2024-06-10", 200, 200);
        balance(a1, "2024-06-10", "9999-12-31", 300, 300);
        // a balance older than a month stays the account's balance at the later dates
        balance(account("A2", plain), "2024-04-10", "9999-12-31", 50, 50);
        assertEquals("A1 04-30 100; A1 05-31 200; A1 06-15 300; A2 04-30 50; A2 05-31 50; A2 06-15 50",
                table(funds(true, false), "bankaccountnumber", "bizdate", "amount"));
    }

    @Test
    public void trendTakesTheOrgsBalancesOfTheDayAndOfEachMonthEnd() {
        world("T");
        long a1 = account("A1", plain);
        // Balances without an end date. Only those dated exactly 04-30, 05-31 and 06-15 appear, so
        // both the 05-30 balance and the other org's balance are left out.
        balance(a1, Q, null, 500, 800);
        balance(a1, "2024-05-31", null, 400, 100);
        balance(a1, "2024-05-30", null, 999, 999);
        balance(a1, "2024-04-30", null, 300, 300);
        balance(a1, Q, null, 9, 9, "company", put("bos_org", "number", "X"));
        // At 05-31 a valibalance of 100 against an amount of 400 leaves 300 restricted. At 06-15
        // the valibalance of 800 exceeds the amount of 500, and it is expected as 500 with nothing
        // restricted.
        assertEquals("04-30 300 300 0 300; 05-31 400 100 300 100; 06-15 500 500 0 500",
                table(funds(true, true), "bizdate", "amount", "valibalance", "realrestrictedamt", "realvalibalance"));
    }

    @Test
    public void depositNetOfReleases() {
        world("D");
        long dep = deposit("D1", "notice", 500, "2024-03-01");
        release(dep, "2024-05-01", 200);
        // Released after the query date, so the expected balance is 500 − 200 = 300.
        release(dep, "2024-06-16", 100);
        assertEquals("06-15 300 300 300 0 2", table(CashFundsCommonHelper.getDeposit("d", orgs, d(Q),
                Collections.singletonList("notice"), false), "bizdate", "amount", "valibalance", "realvalibalance",
                "realrestrictedamt", "frate"));
    }

    @Test
    public void depositsKeptPerMonthEndByChannelStatusTypeAndDates() {
        world("E");
        // D1 is online with bank status TS and counts, while D2 with TF does not; D3 (status A)
        // and D4 (notice type) are left out too.
        long d1 = deposit("D1", "fixed", 500, "2024-03-01", "tradechannel", "online", "bebankstatus", "TS");
        release(d1, "2024-04-10", 100);
        release(d1, "2024-06-01", 100);
        deposit("D2", "fixed", 9, "2024-03-01", "tradechannel", "online", "bebankstatus", "TF");
        deposit("D3", "fixed", 9, "2024-03-01", "billstatus", "A");
        deposit("D4", "notice", 9, "2024-03-01");
        // D5 is cleared on 05-10, so it shows only at 03-31 and 04-30.
        deposit("D5", "fixed", 50, "2024-03-15", "cleardate", "2024-05-10");
        // D6 sits on the margin account M1, so its whole 80 is restricted.
        deposit("D6", "fixed", 80, "2024-06-01", "finaccountf7", account("M1", margin));
        // D1's releases count from the first month end after them: 500 at 03-31, 400 at 04-30 and
        // 05-31, and 300 at 06-15.
        assertEquals("D1 03-31 500 0 500 2; D1 04-30 400 0 400 2; D1 05-31 400 0 400 2; D1 06-15 300 0 300 2; "
                + "D5 03-31 50 0 50 2; D5 04-30 50 0 50 2; D6 06-15 80 80 0 2", table(CashFundsCommonHelper.getDeposit(
                "e", orgs, d(Q), Collections.singletonList("fixed"), true), "detailbillno", "bizdate", "amount",
                "realrestrictedamt", "realvalibalance", "frate"));
    }

    @Test
    public void productNetOfRedeemedAmount() {
        world("F");
        // Amount redemption of 300 dated on the query day itself, and it is already deducted: 1000
        // − 300 = 700.
        redeem(product("F1", "amount_redeem", 1000, 1, "2024-02-01"), "C", Q, 0, 300);
        assertEquals("06-15 700 700 0 3 非受限", table(CashFundsCommonHelper.getFinsubScribe("f", orgs, d(Q), null, false),
                "bizdate", "amount", "realvalibalance", "valibalance", "frate", "limitusage"));
    }

    @Test
    public void productsPerMonthEndByCopiesRedeemedUpToEachDate() {
        world("G");
        // Product of 1500 at an iopv of 1.5. Each copies redemption cuts the amount by copies ×
        // 1.5, giving 1500 − 200 × 1.5 = 1200 at 05-31 and 1200 − 100 × 1.5 = 1050 at 06-15. The
        // status A redemption is ignored.
        long f2 = product("F2", "copies_redeem", 1500, 1.5, "2024-04-01");
        redeem(f2, "C", "2024-05-10", 200, 0);
        redeem(f2, "C", "2024-06-10", 100, 0);
        redeem(f2, "A", "2024-06-10", 999, 0);
        // F3 is cleared on 05-15 and appears only at 04-30.
        product("F3", "copies_redeem", 100, 1, "2024-04-01", "cleardate", "2024-05-15");
        assertEquals("F2 04-30 1500; F2 05-31 1200; F2 06-15 1050; F3 04-30 100",
                table(CashFundsCommonHelper.getFinsubScribe("g", orgs, d(Q), null, true), "detailbillno", "bizdate",
                        "amount"));
    }

    @Test
    public void accountsOpenOnTheDayAndMonthShift() {
        world("A");
        long open = account("A1", plain);
        long openedThatDay = account("A2", plain, "opendate", Q);
        long closedLater = account("A3", plain, "closedate", "2024-06-16");
        account("A4", plain, "closedate", Q);
        account("A5", plain, "opendate", "2024-06-16");
        // Accounts opened on the query day or closed after it are kept; accounts closed on that
        // day or opened later are not.
        assertEquals(Arrays.asList(open, openedThatDay, closedLater), CashFundsCommonHelper.getAccountIds(orgs, d(Q)));
        // Starting from a month end, the shift lands on the target month's end: 03-31 moved back
        // one month gives 2024-02-29, and 12-31 moved forward one gives 2025-01-31.
        assertEquals(d("2024-02-29"), CashFundsCommonHelper.getLastAnyMonth(d("2024-03-31"), -1));
        assertEquals(d("2025-01-31"), CashFundsCommonHelper.getLastAnyMonth(d("2024-12-31"), 1));
    }
}

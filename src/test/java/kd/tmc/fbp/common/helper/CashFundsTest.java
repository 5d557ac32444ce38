package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.CashData.d;
import static kd.tmc.fbp.common.helper.CashData.eq;
import static kd.tmc.fbp.common.helper.CashData.id;
import static kd.tmc.fbp.common.helper.CashData.row;
import static kd.tmc.fbp.common.helper.CashData.rows;
import static kd.tmc.fbp.common.helper.CashData.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.Row;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;

/** CASH1-CASH4: cash position of accounts, deposits and wealth products, restricted split and conversion. */
public class CashFundsTest {

    private CashData w;
    private long bank;
    private long plain;
    private long margin;

    private void world(String tag) {
        w = new CashData(tag);
        long cn = id(save("bd_country", "name", "中国", "twocountrycode", "CN", "threecountrycode", "CHN"));
        bank = id(save("bd_finorginfo", "name", "工行", "country", cn, "org", w.org));
        plain = id(save("bd_accountproperty", "name", "一般户"));
        margin = id(save("bd_accountproperty", "name", "保证金户"));
        save("am_restrictedfundusage", "usage", margin, "enable", "1");
    }

    private long account(String no, long property, String open, String close) {
        return id(save("bd_accountbanks", "name", no, "bankaccountnumber", no, "openorg", w.org, "company", w.org,
                "acctproperty", property, "bank", bank, "opendate", d(open), "closedate", close == null ? null : d(close)));
    }

    private void balance(long acct, long cur, String date, String end, int amount, int vali) {
        save("bei_bankbalance", "company", w.org, "accountbank", acct, "currency", cur, "bizdate", d(date),
                "enddate", d(end), "amount", amount, "valibalance", vali, "lstbalance", 0);
    }

    private CashFundsRequest request(String date, boolean lastYear) {
        CashFundsRequest r = new CashFundsRequest();
        r.setAlgoKey("cash");
        r.setOrgIds(Collections.singletonList(w.org));
        r.setQueryDate(d(date));
        r.setIncludeLastYear(lastYear);
        r.setOrgViewId(w.view);
        r.setBaseCurrency(w.cny);
        return r;
    }

    @Test
    public void fundPositionOfAccountsDepositsAndProducts() {
        world("P");
        long a1 = account("A1", plain, "2024-01-01", null);
        long a2 = account("A2", margin, "2024-01-01", null);
        balance(a1, w.cny, "2024-06-10", "9999-12-31", 1000, 900);
        balance(a2, w.usd, "2024-06-14", "9999-12-31", 100, 100);
        save("am_restrictedfundsmanager", "billno", "R1", "billstatus", "C", "businesstype", "1", "org", w.org,
                "bankacct", a1, "currency", w.cny, "restrictedamt", 300, "restricteddate", d("2024-06-01"));
        save("am_restrictedfundsmanager", "billno", "L1", "billstatus", "C", "businesstype", "2", "org", w.org,
                "bankacct", a1, "srcbillno", "R1", "thistimeunblockamt", 100, "liftdate", d("2024-06-05"));
        long fixed = id(save("cim_investvarieties", "name", "定期", "investtype", "fixed"));
        long dep = id(save("cim_deposit", "billno", "D1", "billstatus", "C", "bizstatus", "normal", "tradechannel", "offline",
                "org", w.org, "investvarieties", fixed, "intdate", d("2024-03-01"), "currency", w.cny, "amount", 500,
                "interestrate", 2, "finorginfo", bank, "finaccountf7", a1, "settleaccount", a1));
        save("cim_release", "billstatus", "C", "tradechannel", "offline", "org", w.org, "finbillno", dep,
                "redeemdate", d("2024-05-01"), "amount", 200);
        long fin = id(save("cim_finsubscribe", "billno", "F1", "billstatus", "C", "finservicestatus", "normal",
                "tradechannel", "offline", "org", w.org, "valuedate", d("2024-02-01"), "redeemway", "copies_redeem",
                "amount", 1000, "iopv", 1, "buycopies", 1000, "planrevenue", 3, "currency", w.usd, "finorginfo", bank,
                "finaccountf7", a1));
        save("cim_redeem", "billstatus", "C", "tradechannel", "offline", "finbillno", fin, "redeemdate", d("2024-06-01"),
                "redeemway", "copies_redeem", "copies", 400);

        List<Row> rows = rows(CashFundsCommonHelper.getFundDatas(request("2024-06-15", false)));
        assertEquals(4, rows.size());
        eq(row(rows, "bankaccountnumber", "A1"), "amount", 1000, "realrestrictedamt", 200, "realvalibalance", 800, "fundtype", 1);
        assertEquals("非受限", row(rows, "bankaccountnumber", "A1").getString("limitusage"));
        eq(row(rows, "bankaccountnumber", "A2"), "amount", 700, "amountoriginal", 100, "realrestrictedamt", 700, "realvalibalance", 0);
        eq(row(rows, "detailbillno", "D1"), "amount", 300, "realvalibalance", 300, "fundtype", 3, "frate", 2);
        eq(row(rows, "detailbillno", "F1"), "amount", 4200, "amountoriginal", 600, "fundtype", 6, "frate", 3);
    }
    @Test
    public void lastYearKeepsTheNewestBalanceOfEachMonthEndWindow() {
        world("Y");
        long a1 = account("A1", plain, "2024-01-01", null);
        balance(a1, w.cny, "2024-04-20", "2024-05-25", 100, 100);
        balance(a1, w.cny, "2024-05-20", "2024-05-25", 150, 150);
        balance(a1, w.cny, "2024-05-25", "2024-06-10", 200, 200);
        balance(a1, w.cny, "2024-06-10", "9999-12-31", 300, 300);
        List<Row> rows = rows(CashFundsCommonHelper.getFundDatas(request("2024-06-15", true)));
        assertEquals(3, rows.size());
        eq(row(rows, "bizdate", d("2024-06-15")), "amount", 300);
        eq(row(rows, "bizdate", d("2024-05-31")), "amount", 200);
        eq(row(rows, "bizdate", d("2024-04-30")), "amount", 100);
    }
    private void restriction(String no, String status, long acct, int amount, String date) {
        save("am_restrictedfundsmanager", "billno", no, "billstatus", status, "businesstype", "1", "org", w.org,
                "bankacct", acct, "currency", w.cny, "restrictedamt", amount, "restricteddate", d(date));
    }

    private void lift(String src, long acct, int amount, String date) {
        save("am_restrictedfundsmanager", "billno", "L" + src, "billstatus", "C", "businesstype", "2", "org", w.org,
                "bankacct", acct, "srcbillno", src, "thistimeunblockamt", amount, "liftdate", d(date));
    }

    @Test
    public void restrictedPartFromBillsElseFromTheBalanceAndNeverAboveTheAmount() {
        world("R");
        long a1 = account("A1", plain, "2024-01-01", null);
        long a2 = account("A2", plain, "2024-01-01", null);
        long a3 = account("A3", plain, "2024-01-01", null);
        long a4 = account("A4", plain, "2024-01-01", null);
        balance(a1, w.cny, "2024-06-15", "9999-12-31", 1000, 700);
        balance(a2, w.cny, "2024-06-15", "9999-12-31", 1000, 1000);
        balance(a3, w.cny, "2024-06-15", "9999-12-31", 100, 100);
        balance(a4, w.cny, "2024-06-15", "9999-12-31", -50, 200);
        restriction("R1", "C", a2, 300, "2024-06-01");
        restriction("R2", "C", a2, 200, "2024-06-15");
        restriction("R3", "A", a2, 999, "2024-06-01");
        restriction("R4", "C", a2, 999, "2024-06-16");
        lift("R1", a2, 100, "2024-06-10");
        lift("R2", a2, 50, "2024-06-16");
        restriction("R5", "C", a3, 500, "2024-06-01");
        List<Row> rows = rows(CashFundsCommonHelper.getFundDatas(request("2024-06-15", false)));
        assertEquals(4, rows.size());
        eq(row(rows, "bankaccountnumber", "A1"), "realrestrictedamt", 300, "realvalibalance", 700);
        eq(row(rows, "bankaccountnumber", "A2"), "realrestrictedamt", 400, "realvalibalance", 600);
        eq(row(rows, "bankaccountnumber", "A3"), "realrestrictedamt", 100, "realvalibalance", 0);
        eq(row(rows, "bankaccountnumber", "A4"), "amount", 0, "realrestrictedamt", 0, "realvalibalance", 0);
    }

    @Test
    public void trendTakesTheOrgsBalancesOfTheDayAndOfEachMonthEnd() {
        world("T");
        long a1 = account("A1", plain, "2024-01-01", null);
        balance(a1, w.cny, "2024-06-15", "9999-12-31", 500, 800);
        balance(a1, w.cny, "2024-05-31", "2024-06-15", 400, 100);
        balance(a1, w.cny, "2024-05-30", "2024-05-31", 999, 999);
        balance(a1, w.cny, "2024-04-30", "2024-05-30", 300, 300);
        long other = id(save("bos_org", "number", "X"));
        save("bei_bankbalance", "company", other, "accountbank", a1, "currency", w.cny, "bizdate", d("2024-06-15"), "amount", 9);
        List<Row> rows = rows(CashFundsCommonHelper.getTrendFundDatas(request("2024-06-15", true)));
        assertEquals(3, rows.size());
        eq(row(rows, "bizdate", d("2024-06-15")), "amount", 500, "valibalance", 500, "realrestrictedamt", 0);
        eq(row(rows, "bizdate", d("2024-05-31")), "amount", 400, "realrestrictedamt", 300, "realvalibalance", 100);
        eq(row(rows, "bizdate", d("2024-04-30")), "amount", 300);
    }

    private long deposit(String no, String type, String channel, String status, int amount, String intdate, String clear,
            Object... more) {
        long variety = id(save("cim_investvarieties", "name", type, "investtype", type));
        List<Object> values = new ArrayList<>(Arrays.asList("billno", no, "billstatus", status, "bizstatus", "normal",
                "tradechannel", channel, "bebankstatus", "online".equals(channel) ? "TS" : null, "org", w.org,
                "investvarieties", variety, "intdate", d(intdate), "cleardate", clear == null ? null : d(clear),
                "currency", w.cny, "amount", amount, "interestrate", 2, "finorginfo", bank));
        values.addAll(Arrays.asList(more));
        return id(save("cim_deposit", values.toArray()));
    }

    private void release(long dep, String date, int amount) {
        save("cim_release", "billstatus", "C", "tradechannel", "offline", "org", w.org, "finbillno", dep,
                "redeemdate", d(date), "amount", amount);
    }

    @Test
    public void depositNetOfReleases() {
        world("D");
        long dep = deposit("D1", "notice", "offline", "C", 500, "2024-03-01", null);
        release(dep, "2024-05-01", 200);
        release(dep, "2024-06-16", 100);
        List<Row> rows = rows(CashFundsCommonHelper.getDeposit("d", Collections.singletonList(w.org), d("2024-06-15"),
                Collections.singletonList("notice"), false));
        assertEquals(1, rows.size());
        eq(rows.get(0), "amount", 300, "valibalance", 300, "realvalibalance", 300, "realrestrictedamt", 0, "frate", 2);
        assertEquals(d("2024-06-15"), rows.get(0).getDate("bizdate"));
    }
    @Test
    public void depositsKeptPerMonthEndByChannelStatusTypeAndDates() {
        world("E");
        long d1 = deposit("D1", "fixed", "online", "C", 500, "2024-03-01", null);
        release(d1, "2024-04-10", 100);
        release(d1, "2024-06-01", 100);
        deposit("D2", "fixed", "online", "C", 9, "2024-06-01", null);
        save("cim_deposit", "billno", "D3", "billstatus", "C", "tradechannel", "online", "bebankstatus", "TF", "org", w.org,
                "investvarieties", id(save("cim_investvarieties", "investtype", "fixed")), "intdate", d("2024-03-01"), "amount", 9);
        deposit("D4", "fixed", "offline", "A", 9, "2024-03-01", null);
        deposit("D5", "notice", "offline", "C", 9, "2024-03-01", null);
        deposit("D6", "fixed", "offline", "C", 50, "2024-03-15", "2024-05-10");
        deposit("D7", "fixed", "offline", "C", 80, "2024-06-01", null, "finaccountf7", account("M1", margin, "2024-01-01", null));
        List<Row> rows = rows(CashFundsCommonHelper.getDeposit("e", Collections.singletonList(w.org), d("2024-06-15"),
                Collections.singletonList("fixed"), true));
        assertEquals(8, rows.size());
        eq(row(rows, "detailbillno", "D1", "bizdate", d("2024-06-15")), "amount", 300);
        eq(row(rows, "detailbillno", "D1", "bizdate", d("2024-05-31")), "amount", 400);
        eq(row(rows, "detailbillno", "D1", "bizdate", d("2024-04-30")), "amount", 400);
        eq(row(rows, "detailbillno", "D1", "bizdate", d("2024-03-31")), "amount", 500);
        eq(row(rows, "detailbillno", "D2", "bizdate", d("2024-06-15")), "amount", 9);
        eq(row(rows, "detailbillno", "D6", "bizdate", d("2024-04-30")), "amount", 50);
        eq(row(rows, "detailbillno", "D6", "bizdate", d("2024-03-31")), "amount", 50);
        eq(row(rows, "detailbillno", "D7"), "amount", 80, "realrestrictedamt", 80, "realvalibalance", 0);
    }
}

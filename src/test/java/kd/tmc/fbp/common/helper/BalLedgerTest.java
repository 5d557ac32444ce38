/*
 * Integration tests for BalanceUpdateHelper's daily bill ledger in fbp_billbalance. There is one
 * row per bill, currency and day, holding the opening balance lstbalance, the closing amount and
 * the valid balance valibalance. Movements go in as BalanceUpdateInfo items, which info builds
 * from a signed amount. The tests check initial loads, re-initialising from a date, single-day
 * saves that carry forward, recomputing later days, and the summary queries, reading each ledger
 * back as text.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BalBankBalanceTest.d;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.BalanceUpdateInfo;
import kd.tmc.fbp.common.util.DateUtils;

public class BalLedgerTest {

    private static final String E = "fbp_billbalance";
    private static final long CNY = 1L, USD = 2L, ORG = 90L;

    /** A day's movement: credit if positive, debit if negative. */
    private static BalanceUpdateInfo info(long bill, long cur, int day, int amount) {
        // Only one side gets the amount; the other side is set to 0 explicitly.
        return BalanceUpdateInfo.build(bill, ORG, cur).setBizDate(d(day))
                .setCreditAmount(BigDecimal.valueOf(Math.max(amount, 0))).setDebitAmount(BigDecimal.valueOf(Math.max(-amount, 0)));
    }

    private static List<BalanceUpdateInfo> list(BalanceUpdateInfo... infos) {
        return new ArrayList<>(Arrays.asList(infos));
    }

    private static void init(BalanceUpdateInfo... infos) {
        BalanceUpdateHelper.initBillBlance(E, list(infos), null);
    }

    /**
     * Strips trailing zeros, so 100.00 and 100 print the same.
     */
    private static String n(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }

    /** Rows as day:lstbalance/amount/valibalance. */
    private static String ledger(long bill, long cur) {
        StringBuilder sb = new StringBuilder();
        // The bill id is filtered by the accountbank column, and rows are ordered by bizdate.
        for (DynamicObject r : QueryServiceHelper.query(E, "bizdate,lstbalance,amount,valibalance", new QFilter[]{
                new QFilter("accountbank", "=", bill), new QFilter("currency", "=", cur)}, "bizdate")) {
            sb.append(sb.length() > 0 ? " " : "").append(DateUtils.formatString(r.getDate("bizdate"), "d")).append(':').append(n(r.getBigDecimal("lstbalance")))
                    .append('/').append(n(r.getBigDecimal("amount"))).append('/').append(n(r.getBigDecimal("valibalance")));
        }
        return sb.toString();
    }

    @Test
    public void batchInitWritesDailyBalancesPerBill() {
        // The items are unsorted and several fall on day 3. Day 1 closes at 100, day 3 at 100 - 30
        // + 10 - 5 = 75, and day 5 at 75 + 50 = 125, where the freeze of 20 leaves a valid balance
        // of 105.
        BalanceUpdateHelper.batchInitBillBlance(E, list(info(501, CNY, 5, 50).setFreezeAmount(new BigDecimal("20")),
                info(501, CNY, 1, 100), info(501, CNY, 3, -30), info(501, CNY, 3, 10),
                BalanceUpdateInfo.build(501L, ORG, CNY).setBizDate(d(3)).setDebitAmount(new BigDecimal("5")),
                info(502, CNY, 2, 7).setLstBalance(new BigDecimal("5"))), null);
        // a debit-only item beside others on the same day counts its missing credit as 0
        assertEquals("1:0/100/100 3:100/75/75 5:75/125/105", ledger(501, CNY));
        // Bill 502 opens at its given lstbalance of 5, so 5 + 7 = 12.
        assertEquals("2:5/12/12", ledger(502, CNY));
    }

    @Test
    public void reInitKeepsEarlierDaysAndOtherCurrencies() {
        init(info(511, CNY, 1, 100), info(511, CNY, 3, 50), info(511, CNY, 5, 10));
        init(info(511, USD, 2, 9), info(511, USD, 4, 1));
        // Re-initialising from day 3 keeps day 1 and ignores its 999. Day 3 becomes 100 - 40 = 60
        // and day 4 becomes 65, old day 5 is gone, and USD is untouched.
        BalanceUpdateHelper.initBillBlance(E, list(info(511, CNY, 4, 5), info(511, CNY, 3, -40), info(511, CNY, 1, 999)), d(3));
        assertEquals("1:0/100/100 3:100/60/60 4:60/65/65", ledger(511, CNY));
        assertEquals("2:0/9/9 4:9/10/10", ledger(511, USD));
    }

    @Test
    public void savingOneDayCarriesOnToLaterDays() {
        init(info(521, CNY, 1, 100), info(521, CNY, 3, 50), info(521, CNY, 6, -20));
        // Day 2 opens at 100 and closes at 130. Day 3 then carries 130 + 50 = 180, and day 6
        // carries 180 - 20 = 160.
        BalanceUpdateHelper.saveBillBlance(E, info(521, CNY, 2, 30), BigDecimal.ZERO);
        assertEquals("1:0/100/100 2:100/130/130 3:130/180/180 6:180/160/160", ledger(521, CNY));
        long day3 = QueryServiceHelper.queryOne(E, "id", new QFilter[]{new QFilter("accountbank", "=", 521L), new QFilter("bizdate", "=", d(3))}).getLong("id");
        // Saving day 3 again with the same +50 returns that row's id and leaves the ledger
        // unchanged, so the movement replaces the day's figures rather than adding to them.
        assertEquals(day3, (long) BalanceUpdateHelper.saveBillBlance(E, info(521, CNY, 3, 50), BigDecimal.ZERO));
        assertEquals("1:0/100/100 2:100/130/130 3:130/180/180 6:180/160/160", ledger(521, CNY));
        // Bill 522 has no earlier day, so the given 500 opens it: 500 + 70 = 570.
        BalanceUpdateHelper.saveBillBlance(E, info(522, CNY, 4, 70), new BigDecimal("500"));
        assertEquals("4:500/570/570", ledger(522, CNY));
    }

    @Test
    public void laterDaysAreRecomputedFromTheChangedDay() {
        init(info(531, CNY, 1, 100), info(531, CNY, 2, 40), info(531, CNY, 3, -10), info(531, CNY, 4, 5));
        DynamicObject day2 = BusinessDataServiceHelper.loadSingle(E, new QFilter[]{new QFilter("accountbank", "=", 531L), new QFilter("bizdate", "=", d(2))});
        day2.set("creditamount", new BigDecimal("60"));
        day2.set("amount", new BigDecimal("160"));
        day2.set("valibalance", new BigDecimal("160"));
        SaveServiceHelper.update(new DynamicObject[]{day2});
        // Day 2 was edited directly. This recomputes the days after it: day 3 = 160 - 10 = 150,
        // and day 4 = 150 + 5 = 155.
        BalanceUpdateHelper.updateNetxBizDateBalance2(E, BalanceUpdateInfo.build(531L, ORG, CNY).setBizDate(d(2)));
        assertEquals("1:0/100/100 2:100/160/160 3:160/150/150 4:150/155/155", ledger(531, CNY));
        // the caller's figures for a range of existing days
        BalanceUpdateHelper.updateBalanceByDetail(E, Arrays.asList(info(531, CNY, 2, 45), info(531, CNY, 3, -20)), d(2), d(3), new BigDecimal("100"));
        assertEquals("1:0/100/100 2:100/145/145 3:145/125/125 4:150/155/155", ledger(531, CNY));
        // a day that had no row yet is recomputed with the rest of the range
        BalanceUpdateHelper.updateBalanceByDetail(E, Arrays.asList(info(531, CNY, 4, 5), info(531, CNY, 5, 10)), d(4), d(5), new BigDecimal("125"));
        assertEquals("1:0/100/100 2:100/145/145 3:145/125/125 4:125/130/130 5:130/140/140", ledger(531, CNY));
    }

    @Test
    public void queriesReadTheLedger() {
        init(info(551, CNY, 1, 100).setCompanyId(91L), info(551, CNY, 2, -30).setCompanyId(91L));
        init(info(551, USD, 1, 5).setCompanyId(91L));
        // Company 91 in CNY over days 1 to 2 gives amount 100 + 70 = 170, credit 100 and debit 30.
        // The currency filter leaves USD out.
        List<BalanceUpdateInfo> sums = BalanceUpdateHelper.queryBalanceGroupByCompanyId(E, Collections.singletonList(91L), Collections.singletonList(CNY), d(1), d(2));
        assertEquals(1, sums.size());
        assertEquals("170/100/30", n(sums.get(0).getAmount()) + "/" + n(sums.get(0).getCreditAmount()) + "/" + n(sums.get(0).getDebitAmount()));
        // Day 1 of bill 551 has a CNY row and a USD row, and the list holds both.
        assertEquals(2, BalanceUpdateHelper.queryBalanceList(E, 551L, d(1), d(1)).size());
        // Returns the row before the given day, day 1 with a close of 100, not day 2's 70.
        BalanceUpdateInfo last = BalanceUpdateHelper.queryLstBalance(E, 551L, CNY, d(2));
        assertEquals("551 100", last.getBizBillId() + " " + n(last.getAmount()));
    }
}

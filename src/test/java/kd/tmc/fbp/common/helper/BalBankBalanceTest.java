/*
 * Integration tests for BalanceHelper's validity chain of bank balances. For each account and
 * currency, every stored balance has a bizdate and an enddate, the end being the next balance's
 * bizdate, or 9999-12-31 for the latest. Hand-entered balances, in a batch or one at a time, enter
 * the chain by taking their end date from the next stored balance and shortening the previous one.
 * Deleting balances hands their end date back to the previous balance. The helpers build fixtures
 * by saving, run a BalanceHelper method, save the lists it fills, and read the chain back as text.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;

public class BalBankBalanceTest {

    /**
     * Ids of master data saved once in handIn and shared by every test. Each test opens its own
     * account, so the chains never mix.
     */
    private static long org, bank, cny, usd;

    /**
     * kv alternates property name and value, and every name must be a String for the cast.
     */
    static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * All days fall in the same month, so days order as their numbers do.
     */
    static Date d(int day) {
        return DateUtils.getAppointDay(2024, 5, day);
    }

    private static long acct(String number) {
        return save("bd_accountbanks", "name", "A" + number, "bankaccountnumber", number, "company", org, "bank", bank).getLong("id");
    }

    /** Stored balances given as pairs day, end day (-1: 9999-12-31). */
    private static void stored(long acct, long cur, int... dayEnd) {
        for (int i = 0; i < dayEnd.length; i += 2) {
            save("bei_bankbalance", "accountbank", acct, "currency", cur, "bizdate", d(dayEnd[i]),
                    "enddate", dayEnd[i + 1] < 0 ? DateUtils.getAppointDay(9999, 12, 31) : d(dayEnd[i + 1]));
        }
    }

    private static QFilter[] of(long acct, long cur) {
        return new QFilter[]{new QFilter("accountbank", "=", acct), new QFilter("currency", "=", cur)};
    }

    /** Validity chain as day>end day. */
    private static String chain(long acct, long cur) {
        StringBuilder sb = new StringBuilder();
        // Sorted by bizdate, so the text follows the chain in date order. An end in year 9999
        // prints as "-".
        for (DynamicObject b : QueryServiceHelper.query("bei_bankbalance", "bizdate,enddate", of(acct, cur), "bizdate")) {
            Date end = b.getDate("enddate");
            sb.append(DateUtils.formatString(b.getDate("bizdate"), "d")).append('>')
                    .append(DateUtils.getYear(end) == 9999 ? "-" : DateUtils.formatString(end, "d")).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * amount is day * 100, so an amount shows which day it came from. isoverride 1 asks to replace
     * the stored balance of that day.
     */
    private static DynamicObject row(DynamicObjectCollection rows, long acct, long cur, int day, int override) {
        return set(rows.addNew(), "accountbank", acct, "currency", cur, "bizdate", d(day), "amount", BigDecimal.valueOf(day * 100),
                "isoverride", override);
    }

    /**
     * Entry rows of a new, unsaved bei_handbalance bill; only its entry collection is used.
     */
    private static DynamicObjectCollection rows() {
        return BusinessDataServiceHelper.newDynamicObject("bei_handbalance").getDynamicObjectCollection("entryentity");
    }

    private static void batch(DynamicObjectCollection rows) {
        List<DynamicObject> save = new ArrayList<>();
        List<DynamicObject> update = new ArrayList<>();
        // The helper fills the list of new balances and the list of changed stored ones, and this
        // test saves both in one call.
        BalanceHelper.handDoBatchSaveBalanceOperation(rows, save, update);
        save.addAll(update);
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
    }

    private static void delete(long acct, long cur, int... days) {
        List<DynamicObject> deleted = new ArrayList<>();
        for (int day : days) {
            QFilter[] filters = of(acct, cur);
            filters[1].and("bizdate", "=", d(day));
            // Every balance to delete is loaded before the chain is touched.
            deleted.add(BusinessDataServiceHelper.loadSingle("bei_bankbalance", filters));
        }
        List<DynamicObject> update = new ArrayList<>();
        // deleteBalance receives all the doomed balances at once and collects the neighbours to
        // change. Those are saved first, and the rows are deleted afterwards.
        BalanceHelper.deleteBalance(deleted, update);
        SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
        for (DynamicObject b : deleted) {
            DeleteServiceHelper.delete("bei_bankbalance", new QFilter("id", "=", b.getPkValue()).toArray());
        }
    }

    @BeforeClass
    public static void handIn() {
        // This user id is later expected as the creator of hand-entered balances.
        RequestContext.get().setUserId("1001");
        org = save("bos_org", "name", "总部").getLong("id");
        bank = save("bd_finorginfo", "name", "招商银行").getLong("id");
        cny = save("bd_currency", "number", "CNY").getLong("id");
        usd = save("bd_currency", "number", "USD").getLong("id");
    }

    @Test
    public void batchEntryChainsValidityPerAccountAndCurrency() {
        long a = acct("62001");
        // Stored 1>- for CNY. The unsorted rows 5 and 3 split it into 1>3 3>5 5>-, and the USD row
        // starts a chain of its own.
        stored(a, cny, 1, -1);
        DynamicObjectCollection rows = rows();
        row(rows, a, cny, 5, 0);
        row(rows, a, usd, 4, 0);
        row(rows, a, cny, 3, 0);
        batch(rows);
        assertEquals("1>3 3>5 5>-", chain(a, cny));
        assertEquals("4>-", chain(a, usd));
        DynamicObject b = BusinessDataServiceHelper.loadSingle("bei_bankbalance", of(a, usd));
        // 400 comes from day 4 * 100. The datasource is hand, and the creator is the context user.
        assertEquals("400 hand 1001", b.getBigDecimal("amount").intValue() + " " + b.getString("datasource") + " " + b.getLong("creator"));
        assertTrue(b.getString("billno").startsWith("HAND-"));
        assertEquals(org + " " + bank, b.getLong("company.id") + " " + b.getLong("bank.id"));
    }

    @Test
    public void endDatesGoToTheNearestStoredNeighbour() {
        long a = acct("62002");
        // Stored pairs in scrambled order: 7>8, 8>12, 14>-, 12>14, 1>7. Day 5 falls between 1 and
        // 7, and day 10 between 8 and 12.
        stored(a, cny, 7, 8, 8, 12, 14, -1, 12, 14, 1, 7);
        DynamicObjectCollection rows = rows();
        row(rows, a, cny, 5, 0);
        row(rows, a, cny, 10, 0);
        batch(rows);
        assertEquals("1>5 5>7 7>8 8>10 10>12 12>14 14>-", chain(a, cny));
        // one balance entered on the form
        long b = acct("62003");
        stored(b, cny, 14, -1, 12, 14);
        List<DynamicObject> save = new ArrayList<>();
        // Single-entry path: the new day 10 takes stored day 12 as its end, and no earlier stored
        // balance exists to shorten.
        BalanceHelper.handDoSaveBalanceOperation(0, Collections.singletonList(d(10)), false, false,
                new ModelAgent(row(rows(), b, cny, 10, 0)), save, new ArrayList<>());
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        assertEquals("10>12 12>14 14>-", chain(b, cny));
    }

    @Test
    public void overrideReplacesTheStoredBalanceOrFails() {
        long a = acct("62004");
        stored(a, cny, 1, 3, 3, -1);
        DynamicObjectCollection rows = rows();
        // Overriding day 1 rewrites that stored balance in place; the chain keeps its dates.
        row(rows, a, cny, 1, 1);
        batch(rows);
        assertEquals("1>3 3>-", chain(a, cny));
        // The first balance by bizdate, which is the overridden day 1.
        DynamicObject b = BusinessDataServiceHelper.load("bei_bankbalance", "amount", of(a, cny), "bizdate", 1)[0];
        assertEquals("100 1", b.getBigDecimal("amount").intValue() + " " + b.getString("isupdate"));
        // The rows still hold the day 1 override. Day 2 has no stored balance, so its override
        // fails with the empty-balance message.
        row(rows, a, cny, 2, 1);
        try {
            batch(rows);
            fail();
        } catch (KDBizException e) {
            assertEquals("余额覆盖异常，获取的余额信息为空。", e.getMessage());
        }
    }

    @Test
    public void deletingABalanceHandsItsEndDateToThePreviousOne() {
        long a = acct("62005");
        stored(a, cny, 1, 2, 2, 3, 3, 5, 5, 6, 6, -1);
        // Removing 3>5 extends 2>3 to 2>5.
        delete(a, cny, 3);
        assertEquals("1>2 2>5 5>6 6>-", chain(a, cny));
    }

    @Test
    public void deletingSeveralBalancesChainsOverAllOfThem() {
        long a = acct("62006");
        stored(a, cny, 1, 2, 2, 3, 3, 5, 5, 6, 6, -1);
        // Days are deleted in scrambled order, yet 1>2 still reaches past all three to become 1>6.
        delete(a, cny, 3, 2, 5);
        assertEquals("1>6 6>-", chain(a, cny));
    }
}

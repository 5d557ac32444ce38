package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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

    private static long org, bank, cny, usd;

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static Date d(int day) {
        return DateUtils.stringToDate("2024-05-" + (day < 10 ? "0" : "") + day, "yyyy-MM-dd");
    }

    private static long acct(String number) {
        return save("bd_accountbanks", "name", "A" + number, "bankaccountnumber", number, "company", org, "bank", bank).getLong("id");
    }

    /** Stored balances as day>endday (- for 9999-12-31), to (-1) meaning open. */
    private static void stored(long acct, long cur, int... dayEnd) {
        for (int i = 0; i < dayEnd.length; i += 2) {
            save("bei_bankbalance", "accountbank", acct, "currency", cur, "bizdate", d(dayEnd[i]), "amount", BigDecimal.TEN,
                    "enddate", dayEnd[i + 1] < 0 ? DateUtils.stringToDate("9999-12-31", "yyyy-MM-dd") : d(dayEnd[i + 1]));
        }
    }

    private static String chain(long acct, long cur) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject b : QueryServiceHelper.query("bei_bankbalance", "bizdate,enddate", new QFilter[]{
                new QFilter("accountbank", "=", acct), new QFilter("currency", "=", cur)}, "bizdate")) {
            String end = DateUtils.formatString(b.getDate("enddate"), "yyyy-MM-dd");
            sb.append(sb.length() > 0 ? " " : "").append(DateUtils.formatString(b.getDate("bizdate"), "d"))
                    .append('>').append(end.startsWith("9999") ? "-" : end.substring(8).replaceFirst("^0", ""));
        }
        return sb.toString();
    }

    private static DynamicObject row(DynamicObjectCollection rows, long acct, long cur, int day, String amount, int override) {
        DynamicObject row = rows.addNew();
        row.set("accountbank", acct);
        row.set("currency", cur);
        row.set("bizdate", d(day));
        row.set("amount", new BigDecimal(amount));
        row.set("valibalance", new BigDecimal(amount));
        row.set("isoverride", override);
        return row;
    }

    private static DynamicObjectCollection rows() {
        return BusinessDataServiceHelper.newDynamicObject("bei_handbalance").getDynamicObjectCollection("entryentity");
    }

    private static void batch(DynamicObjectCollection rows) {
        List<DynamicObject> save = new ArrayList<>();
        List<DynamicObject> update = new ArrayList<>();
        BalanceHelper.handDoBatchSaveBalanceOperation(rows, save, update);
        SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
    }

    private static void delete(long acct, long cur, int... days) {
        List<DynamicObject> deleted = new ArrayList<>();
        for (int day : days) {
            deleted.add(BusinessDataServiceHelper.loadSingle("bei_bankbalance", new QFilter[]{new QFilter("accountbank", "=", acct),
                    new QFilter("currency", "=", cur), new QFilter("bizdate", "=", d(day))}));
        }
        List<DynamicObject> update = new ArrayList<>();
        BalanceHelper.deleteBalance(deleted, update);
        SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
        for (DynamicObject b : deleted) {
            DeleteServiceHelper.delete("bei_bankbalance", new QFilter("id", "=", b.getPkValue()).toArray());
        }
    }

    @BeforeClass
    public static void handIn() {
        RequestContext.get().setUserId("1001");
        org = save("bos_org", "number", "O1", "name", "总部").getLong("id");
        bank = save("bd_finorginfo", "name", "招商银行").getLong("id");
        cny = save("bd_currency", "number", "CNY", "name", "人民币").getLong("id");
        usd = save("bd_currency", "number", "USD", "name", "美元").getLong("id");
    }

    @Test
    public void batchEntryChainsValidityPerAccountAndCurrency() {
        long a = acct("62001");
        stored(a, cny, 1, -1);
        DynamicObjectCollection rows = rows();
        row(rows, a, cny, 5, "500", 0);
        row(rows, a, usd, 4, "40", 0);
        row(rows, a, cny, 3, "300", 0);
        batch(rows);
        assertEquals("1>3 3>5 5>-", chain(a, cny));
        assertEquals("4>-", chain(a, usd));
        DynamicObject b = BusinessDataServiceHelper.loadSingle("bei_bankbalance", new QFilter[]{
                new QFilter("accountbank", "=", a), new QFilter("bizdate", "=", d(5))});
        assertEquals(0, new BigDecimal("500").compareTo(b.getBigDecimal("amount")));
        assertEquals("hand", b.getString("datasource"));
        assertTrue(b.getString("billno").startsWith("HAND-"));
        assertEquals(org, b.getLong("company.id"));
        assertEquals(bank, b.getLong("bank.id"));
        assertEquals(1001L, b.getLong("creator"));
    }

    @Test
    public void endDatesGoToTheNearestStoredNeighbour() {
        long a = acct("62002");
        stored(a, cny, 7, 8, 8, 12, 14, -1, 12, 14, 1, 7);
        DynamicObjectCollection rows = rows();
        row(rows, a, cny, 5, "5", 0);
        row(rows, a, cny, 10, "10", 0);
        batch(rows);
        assertEquals("1>5 5>7 7>8 8>10 10>12 12>14 14>-", chain(a, cny));
        // one balance entered on the form, before two stored ones
        long b = acct("62003");
        stored(b, cny, 14, -1, 12, 14);
        DynamicObject one = row(rows(), b, cny, 10, "10", 0);
        List<DynamicObject> save = new ArrayList<>();
        List<DynamicObject> update = new ArrayList<>();
        BalanceHelper.handDoSaveBalanceOperation(0, Collections.singletonList(d(10)), false, false, new ModelAgent(one), save, update);
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        assertEquals("10>12 12>14 14>-", chain(b, cny));
    }

    @Test
    public void overrideReplacesTheStoredBalanceOrFails() {
        long a = acct("62004");
        stored(a, cny, 1, 3, 3, -1);
        DynamicObjectCollection rows = rows();
        row(rows, a, cny, 1, "77", 1);
        batch(rows);
        assertEquals("1>3 3>-", chain(a, cny));
        DynamicObject b = BusinessDataServiceHelper.loadSingle("bei_bankbalance", new QFilter[]{
                new QFilter("accountbank", "=", a), new QFilter("bizdate", "=", d(1))});
        assertEquals(0, new BigDecimal("77").compareTo(b.getBigDecimal("amount")));
        assertEquals("1", b.getString("isupdate"));
        rows = rows();
        row(rows, a, cny, 2, "1", 1);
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
        delete(a, cny, 3);
        assertEquals("1>2 2>5 5>6 6>-", chain(a, cny));
    }

    @Test
    public void deletingSeveralBalancesChainsOverAllOfThem() {
        long a = acct("62006");
        stored(a, cny, 1, 2, 2, 3, 3, 5, 5, 6, 6, -1);
        delete(a, cny, 3, 2, 5);
        assertEquals("1>6 6>-", chain(a, cny));
    }
}

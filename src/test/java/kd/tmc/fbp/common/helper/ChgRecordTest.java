/*
 * Checks that TmcBillChgHandle turns the differences between a contract edited in memory and the
 * saved contract into one saved change record with one entry row per changed field. contract()
 * saves a contract through BaseData and reloads it. Each test then edits that loaded copy, so the
 * copy and the database differ only in the edited fields. change() runs the handle and fetches the
 * record by the bill's pk. It then indexes the record's rows by entryfieldname, so assertRow can
 * check caption, old text, new text and kind per field.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.handle.TmcBillChgHandle;

/** CHG1: a contract changed in memory, recorded (fbp_billchgrecord) against its stored version. */
public class ChgRecordTest {

    /**
     * Reloading after the save gives a copy that carries the stored values and pk, so later set
     * calls differ from the database only in what the test changes.
     */
    private static DynamicObject contract(Object... nameValues) {
        long id = BaseData.save("fbp_contractbill", nameValues);
        return BusinessDataServiceHelper.loadSingle(id, "fbp_contractbill");
    }

    /**
     * Appends an unsaved plan row; the amount is parsed from the string as written, so "600" has
     * scale 0.
     */
    private static void addPlan(DynamicObject bill, String memo, String amount) {
        DynamicObject row = bill.getDynamicObjectCollection("plan_entry").addNew();
        row.set("e_memo", memo);
        row.set("e_amount", new BigDecimal(amount));
    }

    /** Records the change of the bill and returns the saved record's rows by entryfieldname. */
    private static Map<String, DynamicObject> change(DynamicObject after) {
        // doChange must run before the lookup below, because that lookup finds the record only
        // through the srcbillpk it writes.
        new TmcBillChgHandle(after, "fbp_billchgrecord", "fbp_contractbill", false).doChange();
        DynamicObject record = BusinessDataServiceHelper.loadSingle("fbp_billchgrecord", "id",
                new QFilter("srcbillpk", "=", after.getPkValue()).toArray());
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            rows.put(row.getString("entryfieldname"), row);
        }
        // The header is stored under the empty key, so a test either removes it first or counts
        // it. For example, the second test expects 5 entries: four field rows plus the header.
        rows.put("", record);
        return rows;
    }

    /**
     * Values compare as strings, so a null expected value matches a field the record leaves empty.
     * The tests expect the kind letters Z for basedata and combo, S for text and amounts, D for
     * dates, B for booleans and A for attachments.
     */
    private static void assertRow(DynamicObject row, String field, String oldValue, String newValue, String infoType) {
        assertEquals(field, row.getString("chgfield"));
        assertEquals(oldValue, row.getString("oldvalue"));
        assertEquals(newValue, row.getString("newvalue"));
        assertEquals(infoType, row.getString("infotype"));
    }

    @Test
    public void changeRecordListsChangedFields() {
        // The names saved here are the texts the record is expected to show as old and new values.
        long cny = BaseData.save("bd_currency", "number", "CNY", "name", "人民币");
        long usd = BaseData.save("bd_currency", "number", "USD", "name", "美元");
        DynamicObject after = contract("billno", "HT-001", "guarantee", ",1,", "currency", cny, "amount", new BigDecimal("1000.00"));
        // billno and guarantee stay as loaded, so only currency and amount give rows: 2 once the
        // header is removed.
        after.set("currency", usd);
        after.set("amount", new BigDecimal("1500.50"));
        // The record's creator is expected to be 7, so the user id has to be set before change
        // runs.
        RequestContext.get().setUserId("7");

        Map<String, DynamicObject> rows = change(after);

        DynamicObject record = rows.remove("");
        assertTrue(record.getString("billno").startsWith("FBP_BILLCHGRECORD-"));
        assertEquals("HT-001", record.getString("srcbillno"));
        assertEquals(7L, record.getLong("creator"));
        assertEquals(2, rows.size());
        assertRow(rows.get("currency"), "币种", "人民币", "美元", "Z");
        // A basedata row keeps the id of the new value, here usd, next to its display text.
        assertEquals(String.valueOf(usd), rows.get("currency").getString("srcbillid"));
        // Amounts are shown without trailing zeros: 1000.00 becomes "1000" and 1500.50 becomes
        // "1500.5".
        assertRow(rows.get("amount"), "合同金额", "1000", "1500.5", "S");
    }

    @Test
    public void displayTextsAndIdsPerFieldType() throws Exception {
        long cny = BaseData.save("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject after = contract("guarantee", ",1,", "currency", cny, "termtype", "S",
                "enddate", BaseData.d("2025-06-30"), "isfloat", false);
        after.set("guarantee", ",1,2,");
        after.set("termtype", "L");
        after.set("enddate", BaseData.d("2026-06-30"));
        after.set("isfloat", true);

        Map<String, DynamicObject> rows = change(after);

        assertEquals(5, rows.size());
        // Each id in the comma-wrapped value becomes its caption followed by a comma: ",1," gives
        // one caption and ",1,2," gives two. The raw value is kept in srcbillid.
        assertRow(rows.get("guarantee"), "担保方式", "保证,", "保证,抵押,", "Z");
        assertEquals(",1,2,", rows.get("guarantee").getString("srcbillid"));
        // A combo row shows the caption and keeps the key "L" as its id.
        assertRow(rows.get("termtype"), "期限类型", "短期", "长期", "Z");
        assertEquals("L", rows.get("termtype").getString("srcbillid"));
        // only basedata and combo rows carry an id; a date or boolean row after them has none
        assertRow(rows.get("enddate"), "到期日", "2025-06-30", "2026-06-30", "D");
        assertNull(rows.get("enddate").getString("srcbillid"));
        // Booleans are shown as the captions for false and true, not as "false" and "true".
        assertRow(rows.get("isfloat"), "浮动利率", "否", "是", "B");
        assertNull(rows.get("isfloat").getString("srcbillid"));
    }

    @Test
    public void entryRowsKeepTheirFormerRowNumber() {
        DynamicObject after = contract("guarantee", ",1,");
        addPlan(after, "首期", "600");
        addPlan(after, "二期", "400");
        // Saving and reloading gives the plan rows pks and stored row numbers, which the record's
        // row keys are built from.
        SaveServiceHelper.save(new DynamicObject[]{after});
        after = BusinessDataServiceHelper.loadSingle(after.getPkValue(), "fbp_contractbill");
        DynamicObjectCollection plans = after.getDynamicObjectCollection("plan_entry");
        // The pk is read before removal because the removed row's keys still name it.
        Object first = plans.get(0).getPkValue();
        DynamicObject second = plans.get(1);
        // After the removal the second row sits at index 0, but the record still files it under
        // its former number 2. Each field of the removed row is listed with its old value and no
        // new value.
        plans.remove(0);
        second.set("e_amount", new BigDecimal("450"));

        Map<String, DynamicObject> rows = change(after);

        // The removed row gives 2 rows and the amount edit gives 1; the unchanged memo of the
        // second row gives none. Adding the header makes 4.
        assertEquals(4, rows.size());
        // Keys follow entry.field.seqN.entryId<pk>. The caption joins the entry caption, the row
        // number, the row's memo and the field caption.
        assertRow(rows.get("plan_entry.e_memo.seq1.entryId" + first), "还款计划-第1行 首期-摘要", "首期", null, "S");
        assertRow(rows.get("plan_entry.e_amount.seq1.entryId" + first), "还款计划-第1行 首期-计划金额", "600", null, "S");
        DynamicObject changed = rows.get("plan_entry.e_amount.seq2.entryId" + second.getPkValue());
        assertRow(changed, "还款计划-第2行 二期-计划金额", "400", "450", "S");
        // srcentryid holds the former row number as text, and srcbillentryid holds the row's pk.
        assertEquals("2", changed.getString("srcentryid"));
        assertEquals(second.getPkValue(), changed.get("srcbillentryid"));
    }

    @Test
    public void clearedBasedataAfterEmptyMultiCombo() {
        long cny = BaseData.save("bd_currency", "number", "CNY", "name", "人民币");
        // guarantee is left unset on both sides, so the empty multi-value field adds no row. Only
        // currency and the header remain.
        DynamicObject after = contract("currency", cny);
        // Clearing a basedata field leaves the new value empty while the row keeps kind Z.
        after.set("currency", null);

        Map<String, DynamicObject> rows = change(after);

        assertEquals(2, rows.size());
        assertRow(rows.get("currency"), "币种", "人民币", null, "Z");
    }

    @Test
    public void attachmentsListedAndTempFilesPersisted() throws Exception {
        // The kept attachment already has its url under /attachment/; the added one still has a
        // temporary url, which the test expects to be rewritten.
        long kept = BaseData.save("bd_attachment", "name", "a.pdf", "url", "/attachment/a.pdf", "tempfile", "1", "status", "B");
        long added = BaseData.save("bd_attachment", "name", "b.pdf", "url", "tmp?configKey=x", "tempfile", "0", "status", "B");
        DynamicObject before = contract("guarantee", ",1,");
        before.getDynamicObjectCollection("attach").addNew().set("fbasedataid", kept);
        // Saving first makes the stored version list a.pdf only, so b.pdf is the one added.
        SaveServiceHelper.save(new DynamicObject[]{before});
        DynamicObject after = BusinessDataServiceHelper.loadSingle(before.getPkValue(), "fbp_contractbill");
        after.getDynamicObjectCollection("attach").addNew().set("fbasedataid", added);

        DynamicObject row = change(after).get("attach");

        // Attachment names are joined with ';' in each value.
        assertRow(row, "附件", "a.pdf", "a.pdf;b.pdf", "A");
        // The two collections have the sizes of the after list (2) and the before list (1).
        assertEquals(2, row.getDynamicObjectCollection("changeattachment").size());
        assertEquals(1, row.getDynamicObjectCollection("attachment").size());
        String url = null;
        // The url is read up to 50 times, 100 ms apart (about 5 seconds), so a rewrite that
        // finishes after doChange returns still passes.
        for (int i = 0; i < 50 && !("/attachment/" + added + "/b.pdf").equals(url); i++) {
            Thread.sleep(100);
            url = BusinessDataServiceHelper.loadSingle(added, "bd_attachment").getString("url");
        }
        assertEquals("/attachment/" + added + "/b.pdf", url);
    }
}

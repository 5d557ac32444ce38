package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Rows handed in through the platform stand-in for the cash-funds, financing-cost and investment tests. */
final class CashData {

    /** An org that is the root of its own view, with CNY as book currency and a rate table holding USD -> CNY 7. */
    final long org;
    final long view;
    final long cny;
    final long usd;

    CashData(String tag) {
        org = id(save("bos_org", "number", tag, "name", tag, "enable", true));
        view = id(save("bos_org_viewschema", "number", "V" + tag));
        save("bos_org_structure", "view", view, "org", org, "sortcode", "1");
        cny = id(save("bd_currency", "number", "CNY", "name", "人民币"));
        usd = id(save("bd_currency", "number", "USD", "name", "美元"));
        long table = id(save("bd_exratetable", "number", "T" + tag, "enable", true, "expirydate", false));
        save("bd_accountbooks", "org", org, "basecurrency", cny, "exratetable", table);
        save("bd_exrate_tree", "exctable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal(7),
                "indirectexrate", new BigDecimal("0.142857"), "effectdate", d("2000-01-01"), "expirydate", d("2099-12-31"),
                "enable", true);
    }

    static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            o.set((String) nameValues[i], v instanceof Integer || v instanceof Double ? new BigDecimal(v.toString()) : v);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** Adds an entry row to a saved bill and saves it again. */
    static DynamicObject entry(DynamicObject bill, String entry, Object... nameValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            row.set((String) nameValues[i], v instanceof Integer || v instanceof Double ? new BigDecimal(v.toString()) : v);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    static Date d(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static List<Row> rows(DataSet ds) {
        List<Row> rows = new ArrayList<>();
        ds.forEach(rows::add);
        return rows;
    }

    /** The one row whose fields (as text) equal the given values. */
    static Row row(List<Row> rows, Object... fieldValues) {
        Row found = null;
        for (Row r : rows) {
            boolean match = true;
            for (int i = 0; i < fieldValues.length; i += 2) {
                match &= String.valueOf(fieldValues[i + 1]).equals(r.getString((String) fieldValues[i]));
            }
            if (match) {
                assertEquals("one row with " + Arrays.toString(fieldValues), null, found);
                found = r;
            }
        }
        assertEquals("row with " + Arrays.toString(fieldValues), true, found != null);
        return found;
    }

    /** Asserts each field/number pair of the row, numbers compared by value. */
    static void eq(Row row, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            String f = (String) fieldValues[i];
            Object v = row.get(f);
            assertEquals(f + ": " + v, 0, new BigDecimal(fieldValues[i + 1].toString()).compareTo(new BigDecimal(String.valueOf(v))));
        }
    }
}

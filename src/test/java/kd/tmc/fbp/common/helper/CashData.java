package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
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
    /** A bank in China, of a bank category, belonging to the org. */
    final long bank;

    CashData(String tag) {
        org = put("bos_org", "number", tag, "name", tag, "enable", true);
        view = put("bos_org_viewschema", "number", "V" + tag);
        save("bos_org_structure", "view", view, "org", org, "sortcode", "1");
        cny = put("bd_currency", "number", "CNY", "name", "人民币");
        usd = put("bd_currency", "number", "USD", "name", "美元");
        long table = put("bd_exratetable", "number", "T" + tag, "enable", true, "expirydate", false);
        save("bd_accountbooks", "org", org, "basecurrency", cny, "exratetable", table);
        save("bd_exrate_tree", "exctable", table, "orgcur", usd, "cur", cny, "excval", 7, "indirectexrate", 0.142857,
                "effectdate", "2000-01-01", "expirydate", "2099-12-31", "enable", true);
        bank = put("bd_finorginfo", "name", "工行", "org", org, "bank_cate", put("bd_bankcgsetting", "name", "国有银行"),
                "country", put("bd_country", "twocountrycode", "CN", "threecountrycode", "CHN"));
    }

    /** Saves a new object; values may be nested arrays of further pairs, and "yyyy-MM-dd" texts become dates. */
    static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        set(o, nameValues);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** Saves a new object and gives its id. */
    static long put(String entity, Object... nameValues) {
        return id(save(entity, nameValues));
    }

    /** Adds an entry row to a saved bill and saves it again. */
    static DynamicObject entry(DynamicObject bill, String entry, Object... nameValues) {
        set(bill.getDynamicObjectCollection(entry).addNew(), nameValues);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static void set(DynamicObject o, Object[] nameValues) {
        int i = 0;
        while (i < nameValues.length) {
            if (nameValues[i] instanceof Object[]) {
                set(o, (Object[]) nameValues[i++]);
                continue;
            }
            Object v = nameValues[i + 1];
            if (v instanceof String && ((String) v).matches("\\d{4}-\\d\\d-\\d\\d")) {
                v = d((String) v);
            }
            boolean number = v instanceof Integer || v instanceof Double;
            o.set((String) nameValues[i], number ? new BigDecimal(v.toString()) : v);
            i += 2;
        }
    }

    static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    static Date d(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The rows as sorted lines "v1 v2 ..." of the fields joined by "; " (numbers plain, dates MM-dd, null "-"). */
    static String table(DataSet ds, String... fields) {
        List<String> lines = new ArrayList<>();
        for (Row r : ds) {
            StringBuilder line = new StringBuilder();
            for (String f : fields) {
                Object v = r.get(f);
                line.append(line.length() > 0 ? " " : "").append(v == null ? "-" : v instanceof Date
                        ? new SimpleDateFormat("MM-dd").format(v) : v instanceof BigDecimal
                        ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            lines.add(line.toString());
        }
        Collections.sort(lines);
        return String.join("; ", lines);
    }
}

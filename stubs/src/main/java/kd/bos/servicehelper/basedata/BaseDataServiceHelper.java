// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: an org's book from bd_accountbooks, rates from bd_exrate_tree rows (orgcur->cur: excval, the other way: indirectexrate).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The org's base currency and exchange-rate table ("baseCurrencyID", "exchangeRateTableID"); empty when it keeps no book. */
    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject book = QueryServiceHelper.queryOne("bd_accountbooks", "basecurrency, exratetable",
                new QFilter[]{new QFilter("org", "=", orgId)});
        if (book != null) {
            info.put("baseCurrencyID", book.getLong("basecurrency"));
            info.put("exchangeRateTableID", book.getLong("exratetable"));
        }
        return info;
    }

    /** Units of tgt for one src: excval of a src->tgt row, else indirectexrate of a tgt->src row; null when there is none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        if (srcCurrencyId.equals(tgtCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject row = newestRow(srcCurrencyId, tgtCurrencyId, exRateTableId, date);
        return row == null ? null : row.getBigDecimal(row.getLong("orgcur") == srcCurrencyId ? "excval" : "indirectexrate");
    }

    /**
     * "exchangeRate" = excval of the newest row of the pair valid at date; "quoteType" true (indirect) when that row is
     * kept as tgt->src, so that the rate is units of src for one tgt. Null when there is none.
     */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId, Date date) {
        Map<String, Object> quote = new HashMap<>();
        if (srcCurrencyId.equals(tgtCurrencyId)) {
            quote.put("exchangeRate", BigDecimal.ONE);
            quote.put("quoteType", Boolean.FALSE);
            return quote;
        }
        DynamicObject row = newestRow(srcCurrencyId, tgtCurrencyId, exRateTableId, date);
        if (row == null) {
            return null;
        }
        quote.put("exchangeRate", row.getBigDecimal("excval"));
        quote.put("quoteType", row.getLong("orgcur") != srcCurrencyId);
        return quote;
    }

    /** The newest enabled row src->tgt valid at date, else the newest tgt->src one. */
    private static DynamicObject newestRow(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId, Date date) {
        List<Long> pair = Arrays.asList(srcCurrencyId, tgtCurrencyId);
        QFilter filter = new QFilter("exctable", "=", exRateTableId).and("enable", "=", "1")
                .and("orgcur", "in", pair).and("cur", "in", pair);
        if (date != null) {
            filter.and("effectdate", "<=", date);
            if (ExchangeRateService.isEnableExchangeRateExpiryDate(exRateTableId)) {
                filter.and("expirydate", ">=", date);
            }
        }
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate_tree", "orgcur, excval, indirectexrate",
                new QFilter[]{filter}, "effectdate desc")) {
            if (found == null || row.getLong("orgcur") == srcCurrencyId && found.getLong("orgcur") != srcCurrencyId) {
                found = row;
            }
        }
        return found;
    }
}

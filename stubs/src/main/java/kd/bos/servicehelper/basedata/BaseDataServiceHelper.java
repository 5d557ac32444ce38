// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: an org's book from bd_accountbooks, rates from bd_exrate_tree rows.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /** Units of tgt for one src; null when the table holds no rate for the pair. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        Map<String, Object> quote = getExchangeRateMap(srcCurrencyId, tgtCurrencyId, exRateTableId, date);
        if (quote == null) {
            return null;
        }
        BigDecimal rate = (BigDecimal) quote.get("exchangeRate");
        return (Boolean) quote.get("quoteType") ? BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP) : rate;
    }

    /**
     * The newest quote of the pair valid at date: "exchangeRate" as stored and "quoteType" true when it is an indirect quote
     * (units of src for one tgt). A row kept the other way round (tgt to src) answers with the quote type turned over.
     */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId, Date date) {
        Map<String, Object> quote = new HashMap<>();
        if (srcCurrencyId.equals(tgtCurrencyId)) {
            quote.put("exchangeRate", BigDecimal.ONE);
            quote.put("quoteType", Boolean.FALSE);
            return quote;
        }
        List<Long> pair = Arrays.asList(srcCurrencyId, tgtCurrencyId);
        QFilter filter = new QFilter("exctable", "=", exRateTableId).and("enable", "=", "1")
                .and("orgcur", "in", pair).and("cur", "in", pair);
        if (date != null) {
            filter.and("effectdate", "<=", date);
            if (ExchangeRateService.isEnableExchangeRateExpiryDate(exRateTableId)) {
                filter.and("expirydate", ">=", date);
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate_tree", "orgcur, excval, quotetype",
                new QFilter[]{filter}, "effectdate desc");
        DynamicObject found = null;
        for (DynamicObject row : rows) {
            if (found == null || row.getLong("orgcur") == srcCurrencyId && found.getLong("orgcur") != srcCurrencyId) {
                found = row;
            }
        }
        if (found == null) {
            return null;
        }
        boolean reversed = found.getLong("orgcur") != srcCurrencyId;
        quote.put("exchangeRate", found.getBigDecimal("excval"));
        quote.put("quoteType", "1".equals(found.getString("quotetype")) != reversed);
        return quote;
    }
}

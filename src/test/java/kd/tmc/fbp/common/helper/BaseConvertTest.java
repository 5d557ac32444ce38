/*
 * Checks the small converters of TmcBusinessBaseHelper (ids to a list or a comma string, decimal
 * patterns and formatting, Base64 both ways) and the query helpers of TmcQueryServiceHelper that
 * return rows keyed by id, grouped by a field, a single row by id or just primary keys.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** BASE4 converters; BASE16 query rows keyed by id or grouped by a field. */
public class BaseConvertTest {

    @Test
    public void idsDecimalsAndBase64() {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        a.set("id", 11L);
        b.set("id", 12L);
        assertEquals(Arrays.asList(11L, 12L), TmcBusinessBaseHelper.objectsToIdList(new DynamicObject[]{a, b}));
        // Ids are joined with a comma and no spaces.
        assertEquals("11,12", TmcBusinessBaseHelper.idListToString(Arrays.asList(11L, 12L)));
        // Groups thousands and pads to the given two places: 1234567.5 becomes "1,234,567.50".
        assertEquals("1,234,567.50", TmcBusinessBaseHelper.formatDecimal(new BigDecimal("1234567.5"), 2));
        String text = TmcBusinessBaseHelper.toBase64String("资金".getBytes(StandardCharsets.UTF_8));
        assertEquals("6LWE6YeR", text);
        // Decoding the text gives back the exact UTF-8 bytes that were encoded.
        assertArrayEquals("资金".getBytes(StandardCharsets.UTF_8), TmcBusinessBaseHelper.decodeBase64(text));
    }

    @Test
    public void patternHasOneZeroPerDecimalAndRoundsHalfEven() {
        // Four decimals give four zeros after the point.
        assertEquals("###,###,###,###,##0.0000", TmcBusinessBaseHelper.toPattern(4));
        // 2.45 at one place lies exactly halfway, and half-even rounding goes to the even digit 4.
        assertEquals("2.4", TmcBusinessBaseHelper.formatDecimal(new BigDecimal("2.45"), 1));
    }

    @Test
    public void rowsKeyedById() {
        long cny = save("bd_currency", "number", "CNY");
        long usd = save("bd_currency", "number", "USD");
        // EUR is saved but not asked for, so the map holds two rows.
        save("bd_currency", "number", "EUR");
        Map<Long, DynamicObject> rows = TmcQueryServiceHelper.queryDataAndMapById("bd_currency", "number", Arrays.asList(cny, usd));
        assertEquals(2, rows.size());
        assertEquals("USD", rows.get(usd).getString("number"));
    }

    @Test
    public void byFilterGroupedByAFieldOneByIdAndKeys() {
        long cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        long jpy = save("bd_currency", "number", "JPY", "name", "日元", "amtprecision", 0);
        long krw = save("bd_currency", "number", "KRW", "amtprecision", 0);
        // A null filter still returns rows keyed by id.
        assertEquals("日元", TmcQueryServiceHelper.queryDataAndMapByFilter("bd_currency", "name, id", null).get(jpy).getString("name"));
        QFilter yenWon = new QFilter("number", "in", new String[]{"JPY", "KRW"});
        assertEquals(2, TmcQueryServiceHelper.queryDataAndMapByFilter("bd_currency", "id,name", yenWon).size());
        // Grouping by amtprecision gives keys 2 (CNY) and 0 (JPY, KRW); the keys are the stored
        // Integer values, which is why get(2) finds them.
        Map<Object, List<DynamicObject>> groups = TmcQueryServiceHelper.queryGroupDataByFilter("bd_currency", "number",
                "amtprecision", new QFilter("id", "in", Arrays.asList(cny, jpy, krw)));
        assertEquals(1, groups.get(2).size());
        assertEquals(2, groups.get(0).size());
        // CNY and KRW have no name, so both fall under the null key.
        assertEquals(2, TmcQueryServiceHelper.queryGroupDataByFilter("bd_currency", "number", "name",
                new QFilter("id", "in", Arrays.asList(cny, jpy, krw))).get(null).size());
        assertEquals("KRW", TmcQueryServiceHelper.queryOneById("bd_currency", "number", krw).getString("number"));
        // The ids come back in the order JPY, KRW.
        assertEquals(Arrays.<Object>asList(jpy, krw), TmcQueryServiceHelper.queryPrimaryKeys("bd_currency", yenWon.toArray()));
    }
}

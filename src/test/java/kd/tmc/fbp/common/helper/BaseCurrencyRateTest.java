/*
 * Checks an org's base currency, read from its account book, and exchange rates from the
 * bd_exrate_tree rows of that book's rate table. Single rates, the newest row at a date, a pair
 * stored only in the other direction, and batches over several tables and an expiry flag are all
 * covered.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.d;
import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** BASE1/BASE2: an org's base currency from its book, exchange rates from bd_exrate_tree rows of the book's table. */
public class BaseCurrencyRateTest {

    /**
     * Saves an enabled rate row holding both the direct rate and its indirect counterpart, with
     * effect and expiry dates parsed as yyyy-MM-dd.
     */
    private static long rate(long table, long from, long to, String excval, String indirect, String effect, String expiry)
            throws ParseException {
        return save("bd_exrate_tree", "exctable", table, "orgcur", from, "cur", to, "excval", new BigDecimal(excval),
                "indirectexrate", new BigDecimal(indirect), "effectdate", d(effect), "expirydate", d(expiry), "enable", true);
    }

    @Test
    public void baseCurrencyAndRatesOfTheOrgsTable() throws ParseException {
        long cny = save("bd_currency", "number", "CNY", "name", "人民币");
        long usd = save("bd_currency", "number", "USD", "name", "美元");
        long eur = save("bd_currency", "number", "EUR", "name", "欧元");
        // Table whose expirydate flag is false; the batch test shows rows of such a table still
        // answer after their own expiry date.
        long table = save("bd_exratetable", "number", "ERT-01", "enable", true, "expirydate", false);
        long org = save("bos_org", "number", "C1", "name", "公司一", "enable", true);
        // This org has no account book, so it has no base currency.
        long noBook = save("bos_org", "number", "C2", "name", "公司二", "enable", true);
        save("bd_accountbooks", "org", org, "basecurrency", cny, "exratetable", table);
        rate(table, usd, cny, "7.1", "0.140845", "2024-01-01", "2099-12-31");
        rate(table, usd, cny, "7.2", "0.138889", "2024-06-01", "2099-12-31");
        // Only cny→eur is stored; an eur→cny question is answered with this row's indirect 7.8125.
        rate(table, cny, eur, "0.128", "7.8125", "2024-01-01", "2099-12-31");

        assertEquals("CNY", TmcBusinessBaseHelper.getBaseCurrency(org).getString("number"));
        assertNull(TmcBusinessBaseHelper.getBaseCurrency(noBook));

        // newest row at the date; a pair kept the other way round answers with its indirect rate
        assertEquals(new BigDecimal("7.2"), TmcBusinessBaseHelper.getExchangeRate(usd, cny, org, d("2024-07-01")).stripTrailingZeros());
        // On 1 March only the January row is in effect, so 7.1.
        assertEquals(new BigDecimal("7.1"), TmcBusinessBaseHelper.getExchangeRate(usd, cny, org, d("2024-03-01")).stripTrailingZeros());
        // Before any effect date there is no rate, and the answer is null, not zero.
        assertNull(TmcBusinessBaseHelper.getExchangeRate(usd, cny, org, d("2023-12-31")));
        assertEquals(new BigDecimal("7.8125"), TmcBusinessBaseHelper.getExchangeRate(eur, cny, org, d("2024-07-01")).stripTrailingZeros());
        // getExchangeRateNew keeps six decimals, so equals needs 7.812500 exactly.
        assertEquals(new BigDecimal("7.812500"), TmcBusinessBaseHelper.getExchangeRateNew(eur, cny, org, d("2024-07-01")));
        // cny→usd takes the indirect value 0.138889 of the newest usd→cny row.
        assertEquals(new BigDecimal("0.138889"), TmcBusinessBaseHelper.getExchangeRateNew(cny, usd, org, d("2024-07-01")));

        Map<Long, BigDecimal> batch = TmcBusinessBaseHelper.getExchageRateBatchByTable(Collections.singletonList(table),
                Arrays.asList(usd, eur, cny), cny, d("2024-07-01"));
        // The target currency itself is included, so three entries come back.
        assertEquals(3, batch.size());
        assertEquals(new BigDecimal("7.2"), batch.get(usd).stripTrailingZeros());
        assertEquals(new BigDecimal("7.8125"), batch.get(eur).stripTrailingZeros());
        // The target currency maps to exactly BigDecimal.ONE.
        assertEquals(BigDecimal.ONE, batch.get(cny));
    }

    @Test
    public void batchTakesTheFirstTableHoldingThePairAndHonoursExpiry() throws ParseException {
        long cny = save("bd_currency", "number", "CNY");
        long usd = save("bd_currency", "number", "USD");
        long hkd = save("bd_currency", "number", "HKD");
        // Same pair in two tables, the first of which has its expirydate flag set.
        long expiring = save("bd_exratetable", "number", "ERT-EXP", "enable", true, "expirydate", true);
        long plain = save("bd_exratetable", "number", "ERT-STD", "enable", true, "expirydate", false);
        rate(expiring, usd, cny, "7.0", "0.142857", "2024-01-01", "2024-03-31");
        rate(plain, usd, cny, "7.3", "0.136986", "2024-01-01", "2024-03-31");
        rate(plain, hkd, cny, "0.92", "1.086957", "2024-01-01", "2024-03-31");

        // On 1 February usd comes from the first table listed (7.0, not 7.3); hkd is only in the
        // second table (0.92).
        Map<Long, BigDecimal> inTime = TmcBusinessBaseHelper.getExchageRateBatchByTable(Arrays.asList(expiring, plain),
                Arrays.asList(usd, hkd), cny, d("2024-02-01"));
        // stripTrailingZeros turns 7.0 into 7, so setScale(1) brings it back to 7.0 to match.
        assertEquals(new BigDecimal("7.0"), inTime.get(usd).stripTrailingZeros().setScale(1));
        assertEquals(new BigDecimal("0.92"), inTime.get(hkd).stripTrailingZeros());
        // past its expiry date the first table no longer answers; the table without expiry still does
        Map<Long, BigDecimal> late = TmcBusinessBaseHelper.getExchageRateBatchByTable(Arrays.asList(expiring, plain),
                Arrays.asList(usd), cny, d("2024-05-01"));
        // The row of the plain table also ended on 31 March yet still answers, since that table's
        // expirydate flag is false.
        assertEquals(new BigDecimal("7.3"), late.get(usd).stripTrailingZeros());
        // no row in any table: no entry
        assertNull(TmcBusinessBaseHelper.getExchageRateBatchByTable(Collections.singletonList(expiring),
                Arrays.asList(hkd), cny, d("2024-02-01")).get(hkd));
    }
}

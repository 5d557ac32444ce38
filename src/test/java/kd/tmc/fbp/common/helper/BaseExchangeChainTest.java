/*
 * Builds a group and a company in a default org view, with a book rate table for the group, a
 * cashier-init rate table for the company, an unrelated table and one with an expiry flag, and
 * makes the company the request's org. The tests check that getExChangeDataSet answers each
 * currency along that chain and throws for a currency no chain table holds unless an app parameter
 * allows other tables. They also cover the cashier-init base currency and standard currency, and a
 * batch without a date.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.d;
import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

/** BASE1 cashier-init record; BASE2 rates along the admin chain: company cashier-init table, then the group's book table. */
public class BaseExchangeChainTest {

    /**
     * Ids set once by handIn and read by every test.
     */
    private static long cny, usd, eur, hkd, group, company, expiring;

    /**
     * Every row converts into CNY, has no expiry date and no indirect rate.
     */
    private static void rate(long table, long from, String excval, String effect) throws ParseException {
        save("bd_exrate_tree", "exctable", table, "orgcur", from, "cur", cny, "excval", new BigDecimal(excval),
                "effectdate", d(effect), "enable", true);
    }

    @BeforeClass
    public static void handIn() throws ParseException {
        cny = save("bd_currency", "number", "CNY", "name", "人民币");
        usd = save("bd_currency", "number", "USD");
        eur = save("bd_currency", "number", "EUR");
        // Names for HKD and CNY are needed because the missing-rate message quotes currency names.
        hkd = save("bd_currency", "number", "HKD", "name", "港币");
        long view = save("bos_org_viewschema", "number", "01", "treetype", "01", "isdefault", true);
        group = save("bos_org", "name", "集团");
        company = save("bos_org", "name", "公司");
        save("bos_org_structure", "view", view, "org", group);
        // The company hangs under the group in the default view; that parent link is the chain
        // climbed after the company's own table.
        save("bos_org_structure", "view", view, "org", company, "parent", group);
        long book = save("bd_exratetable", "enable", true);
        long cash = save("bd_exratetable", "enable", true);
        long other = save("bd_exratetable", "enable", true);
        expiring = save("bd_exratetable", "enable", true, "expirydate", true);
        // The group's book gives CNY and the book table with USD 7.2 and EUR 7.9.
        save("bd_accountbooks", "org", group, "basecurrency", cny, "exratetable", book);
        // The company's cashier init gives CNY and the cash table, whose EUR 7.8 comes before the
        // group's 7.9.
        save("cas_cashmgtinit", "org", company, "standardcurrency", cny, "exratetable", cash);
        rate(book, usd, "7.2", "2024-01-01");
        rate(book, eur, "7.9", "2024-01-01");
        rate(cash, eur, "7.8", "2024-01-01");
        // HKD sits only in a table no org on the chain uses.
        rate(other, hkd, "0.92", "2024-01-01");
        rate(expiring, usd, "7.1", "2024-01-01");
        // Two USD rows in the expiring table; the May row is the newest.
        rate(expiring, usd, "7.15", "2024-05-01");
        // The request's current org is the company for every test in the class.
        RequestContext.get().setOrgId(company);
    }

    private static String rates(List<Long> currencies) throws ParseException {
        Map<Long, BigDecimal> rates = new TreeMap<>();
        // isEmpty false; each row carries a target currency and its rate at 1 June.
        for (Row row : TmcBusinessBaseHelper.getExChangeDataSet(currencies, cny, company, d("2024-06-01"), false)) {
            rates.put(row.getLong("tarcurrency"), row.getBigDecimal("rate").stripTrailingZeros());
        }
        // Sorted by currency id, so the duplicated USD in the input collapses into one entry.
        return rates.values().toString();
    }

    @Test
    public void ratesAlongTheOrgChain() throws ParseException {
        // CNY to itself gives 1, USD comes from the group's book (7.2) and EUR from the company's
        // cash table (7.8).
        assertEquals("[1, 7.2, 7.8]", rates(Arrays.asList(usd, eur, cny, usd)));
    }

    @Test
    public void missingRateThrowsUnlessOtherTablesMayAnswer() throws ParseException {
        try {
            rates(Arrays.asList(usd, hkd));
            fail();
        } catch (KDBizException e) {
            assertEquals("组织“公司”未找到币种“港币”到“人民币”的汇率。", e.getMessage());
        }
        // Setting exchangeratemethod to "stepupandrandom" for the company lets tables off the
        // chain answer, so HKD then gets 0.92.
        save("bos_appparameter", "app", "fcs", "org", company, "number", "exchangeratemethod", "value", "stepupandrandom");
        assertEquals("[7.2, 0.92]", rates(Arrays.asList(usd, hkd)));
    }

    @Test
    public void cashierInitGivesStandardCurrencyAndTable() throws ParseException {
        assertEquals("CNY", TmcBusinessBaseHelper.getCasBaseCurrency(company).getString("number"));
        // Only the company has a cashier init, so the group gets null here.
        assertNull(TmcBusinessBaseHelper.getCasBaseCurrency(group));
        // getStandardCurrency throws instead of returning null when no cashier init exists.
        try {
            TmcBusinessBaseHelper.getStandardCurrency(group);
            fail();
        } catch (KDBizException e) {
            assertEquals("未进行出纳初始化设置。", e.getMessage());
        }
        // without a book the cashier-init table answers
        assertEquals("7.8", TmcBusinessBaseHelper.getExchangeRate(eur, cny, company, d("2024-06-01")).stripTrailingZeros().toString());
    }

    @Test
    public void batchWithoutDateTakesTheNewestRowAlsoOfATableWithExpiry() {
        // With no date the newest row by effect date, 7.15, is chosen even in a table whose
        // expirydate flag is set.
        assertEquals("7.15", TmcBusinessBaseHelper.getExchageRateBatchByTable(Collections.singletonList(expiring),
                Collections.singletonList(usd), cny, null).get(usd).stripTrailingZeros().toString());
    }
}

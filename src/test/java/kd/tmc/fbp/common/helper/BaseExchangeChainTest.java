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
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

/** BASE1 cashier-init record, BASE2 rates along the admin org chain: group book table, company cashier-init table. */
public class BaseExchangeChainTest {

    private static long cny, usd, eur, hkd, group, company, other, expiring;

    private static void rate(long table, long from, long to, String excval, String effect) throws ParseException {
        save("bd_exrate_tree", "exctable", table, "orgcur", from, "cur", to, "excval", new BigDecimal(excval),
                "indirectexrate", BigDecimal.ONE.divide(new BigDecimal(excval), 6, BigDecimal.ROUND_HALF_UP),
                "effectdate", d(effect), "expirydate", d("2024-12-31"), "enable", true);
    }

    @BeforeClass
    public static void handIn() throws ParseException {
        cny = save("bd_currency", "number", "CNY", "name", "人民币");
        usd = save("bd_currency", "number", "USD", "name", "美元");
        eur = save("bd_currency", "number", "EUR", "name", "欧元");
        hkd = save("bd_currency", "number", "HKD", "name", "港币");
        long view = save("bos_org_viewschema", "number", "01", "treetype", "01", "isdefault", true);
        group = save("bos_org", "number", "G", "name", "集团", "enable", true);
        company = save("bos_org", "number", "C", "name", "公司", "enable", true);
        save("bos_org_structure", "view", view, "org", group, "sortcode", "1");
        save("bos_org_structure", "view", view, "org", company, "parent", group, "sortcode", "11");
        long book = save("bd_exratetable", "number", "T-BOOK", "enable", true);
        long cash = save("bd_exratetable", "number", "T-CASH", "enable", true);
        other = save("bd_exratetable", "number", "T-OTHER", "enable", true);
        expiring = save("bd_exratetable", "number", "T-EXP", "enable", true, "expirydate", true);
        save("bd_accountbooks", "org", group, "basecurrency", cny, "exratetable", book);
        save("cas_cashmgtinit", "org", company, "standardcurrency", cny, "exratetable", cash);
        rate(book, usd, cny, "7.2", "2024-01-01");
        rate(book, eur, cny, "7.9", "2024-01-01");
        rate(cash, eur, cny, "7.8", "2024-01-01");
        rate(other, hkd, cny, "0.92", "2024-01-01");
        rate(expiring, usd, cny, "7.1", "2024-01-01");
        rate(expiring, usd, cny, "7.15", "2024-05-01");
        RequestContext.get().setOrgId(company);
    }

    private static Map<Long, BigDecimal> rates(DataSet ds) {
        Map<Long, BigDecimal> rates = new HashMap<>();
        for (Row row : ds) {
            rates.put(row.getLong("tarcurrency"), row.getBigDecimal("rate").stripTrailingZeros());
        }
        return rates;
    }

    @Test
    public void ratesAlongTheOrgChain() throws ParseException {
        Map<Long, BigDecimal> rates = rates(TmcBusinessBaseHelper.getExChangeDataSet(
                Arrays.asList(usd, eur, cny, usd), cny, company, d("2024-06-01"), false));
        Map<Long, BigDecimal> expected = new HashMap<>();
        expected.put(usd, new BigDecimal("7.2"));
        expected.put(eur, new BigDecimal("7.8"));
        expected.put(cny, BigDecimal.ONE);
        assertEquals(expected, rates);
    }

    @Test
    public void missingRateThrowsUnlessOtherTablesMayAnswer() throws ParseException {
        try {
            TmcBusinessBaseHelper.getExChangeDataSet(Arrays.asList(usd, hkd), cny, company, d("2024-06-01"), false);
            fail();
        } catch (KDBizException e) {
            assertEquals("组织“公司”未找到币种“港币”到“人民币”的汇率。", e.getMessage());
        }
        save("bos_appparameter", "app", "fcs", "org", company, "number", "exchangeratemethod", "value", "stepupandrandom");
        Map<Long, BigDecimal> rates = rates(TmcBusinessBaseHelper.getExChangeDataSet(Arrays.asList(usd, hkd), cny,
                company, d("2024-06-01"), false));
        assertEquals(new BigDecimal("0.92"), rates.get(hkd));
        assertEquals(new BigDecimal("7.2"), rates.get(usd));
    }

    @Test
    public void cashierInitGivesStandardCurrencyAndTable() throws ParseException {
        assertEquals("CNY", TmcBusinessBaseHelper.getStandardCurrency(company).getString("number"));
        assertEquals("CNY", TmcBusinessBaseHelper.getCasBaseCurrency(company).getString("number"));
        assertNull(TmcBusinessBaseHelper.getCasBaseCurrency(group));
        try {
            TmcBusinessBaseHelper.getStandardCurrency(group);
            fail();
        } catch (KDBizException e) {
            assertEquals("未进行出纳初始化设置。", e.getMessage());
        }
        // no book: the cashier-init table answers
        assertEquals(new BigDecimal("7.8"), TmcBusinessBaseHelper.getExchangeRate(eur, cny, company, d("2024-06-01")).stripTrailingZeros());
        assertEquals(new BigDecimal("7.9"), TmcBusinessBaseHelper.getExchangeRate(eur, cny, group, d("2024-06-01")).stripTrailingZeros());
    }

    @Test
    public void batchWithoutDateTakesTheNewestRowAlsoOfATableWithExpiry() {
        assertEquals(new BigDecimal("7.15"), TmcBusinessBaseHelper.getExchageRateBatchByTable(
                Collections.singletonList(expiring), Collections.singletonList(usd), cny, null).get(usd).stripTrailingZeros());
    }
}

/*
 * Checks how CostShareServiceHelper totals the fees shared onto a bill and converts them into the
 * bill's currency. handIn runs once and saves three currencies and an org whose account book has
 * CNY as base currency. It also saves a single USD-to-CNY rate of 7.1 and five fee bills. Both
 * tests read the shared static currencies and org. fee() saves one fee bill and gives it one entry
 * row per amount, each pointing at the same source bill id.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.DebtData.bill;
import static kd.tmc.fbp.common.helper.DebtData.d;
import static kd.tmc.fbp.common.helper.DebtData.eq;
import static kd.tmc.fbp.common.helper.DebtData.id;
import static kd.tmc.fbp.common.helper.DebtData.row;
import static kd.tmc.fbp.common.helper.DebtData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class CstFeeTest {

    private static DynamicObject cny;
    private static DynamicObject usd;
    private static DynamicObject eur;
    private static long org;

    private static void fee(String status, DynamicObject currency, String shareType, long srcBillId, String... amounts) {
        DynamicObject fee = bill("cfm_feebill", "billstatus", status, "currency", currency, "sharetype", shareType);
        for (String amount : amounts) {
            row(fee, "entry", "srcbillid", srcBillId, "feedetailamt", new BigDecimal(amount));
        }
        save(fee);
    }

    @BeforeClass
    public static void handIn() {
        cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        usd = save("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2);
        eur = save("bd_currency", "number", "EUR", "name", "欧元", "amtprecision", 2);
        org = id(save("bos_org", "name", "Org A"));
        DynamicObject table = save("bd_exratetable", "name", "standard");
        save("bd_accountbooks", "org", org, "basecurrency", cny, "exratetable", table);
        // This is the only rate saved, so EUR has no rate into CNY, and the second test relies on
        // that.
        save("bd_exrate_tree", "exctable", table, "orgcur", usd, "cur", cny, "excval", 7.1, "enable", true,
                "effectdate", d("2020-01-01"));
        fee("C", cny, "straight", 500L, "100", "50.555");
        fee("C", usd, "interest", 500L, "10");
        // Both 1000 amounts below are left out of the 221.56 expected for bill 500. The first has
        // status A instead of C, and the second has share type "other". That leaves 100 + 50.555 +
        // 71 = 221.555, which rounds to 221.56.
        fee("A", cny, "straight", 500L, "1000");
        fee("C", cny, "other", 500L, "1000");
        // Only the EUR fee points at bill 600, so totalling that bill needs the missing EUR rate.
        fee("C", eur, "straight", 600L, "5");
    }

    @Test
    public void sumsAuditedSharedFeesInTheBillCurrency() {
        // 100 + 50.555 + 10 USD x 7.1, rounded to the precision of the bill currency
        eq("221.56", CostShareServiceHelper.getFeeAmount(500L, org, id(cny), "cfm"));
        // 100 + 1000 x (1 - 98 / 100)
        eq("120", CostShareServiceHelper.getActFeeTotalAmt(new BigDecimal("100"), new BigDecimal("98"),
                new BigDecimal("100"), new BigDecimal("1000")));
    }

    @Test
    public void feeInACurrencyWithoutRateIsRefused() {
        try {
            CostShareServiceHelper.getFeeAmount(600L, org, id(cny), "bond");
            // An AssertionError is not a KDBizException, so it escapes the catch and fails the
            // test when no refusal happens.
            throw new AssertionError("no failure");
        } catch (KDBizException e) {
            assertEquals("费用币种转换发行币种时，汇率表中不存在欧元兑人民币的汇率，请先录入汇率。", e.getMessage());
        }
    }
}

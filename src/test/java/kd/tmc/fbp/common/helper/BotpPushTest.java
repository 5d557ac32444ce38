/*
 * Checks TmcBotpHelper.push, which converts a saved loan bill into unsaved repayment bills in
 * code, either by the default rule or by a named rule layout. loanBill() saves a loan with a
 * header amount and one loan_entry row per plan amount. One test reads back the mapped header and
 * entry values; the other shows a layout picking a different rule and the default rule refusing a
 * draft.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.exception.TmcBizException;

/** BOTP6: a saved loan bill pushed in code into repayment bills by the rules in botp/cfm_loanbill-cfm_repaymentbill.json. */
public class BotpPushTest {

    /**
     * Plan amounts become entry rows in argument order, and the row-index checks in the first test
     * rely on that.
     */
    private static DynamicObject loanBill(String billno, String status, String amount, String... planAmounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill");
        bill.set("billno", billno);
        bill.set("billstatus", status);
        bill.set("amount", new BigDecimal(amount));
        for (String planAmount : planAmounts) {
            bill.getDynamicObjectCollection("loan_entry").addNew().set("e_planamount", new BigDecimal(planAmount));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    public void pushCarriesMappedValues() {
        DynamicObject loan = loanBill("LB-001", "C", "1000.00", "600.00", "400.00");

        DynamicObject[] repays = TmcBotpHelper.push(loan, "cfm_repaymentbill");

        assertEquals(1, repays.length);
        DynamicObject repay = repays[0];
        assertEquals("cfm_repaymentbill", repay.getDataEntityType().getName());
        assertEquals("LB-001", repay.getString("srcbillno"));
        // The pushed bill carries the source number in srcbillno but has no number of its own
        // until one is assigned.
        assertNull(repay.getString("billno"));
        assertEquals(0, new BigDecimal("1000").compareTo(repay.getBigDecimal("repayamount")));
        DynamicObjectCollection rows = repay.getDynamicObjectCollection("repay_entry");
        // Two plan rows give two repay rows with the same amounts in the same order, so entries
        // map one to one.
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("600").compareTo(rows.get(0).getBigDecimal("e_repayamount")));
        assertEquals(0, new BigDecimal("400").compareTo(rows.get(1).getBigDecimal("e_repayamount")));
    }

    @Test
    public void ruleChosenByLayoutAndRuleCondition() {
        // Status A with no plan amounts, so this bill has no entry rows.
        DynamicObject draft = loanBill("LB-002", "A", "500");

        // the rule of layout cfm_loanbill_copyno has no condition and copies the bill number
        DynamicObject repay = TmcBotpHelper.push(draft, "cfm_repaymentbill", "cfm_loanbill_copyno")[0];
        assertEquals("LB-002", repay.getString("billno"));
        assertNull(repay.getString("srcbillno"));
        assertEquals(0, new BigDecimal("500").compareTo(repay.getBigDecimal("repayamount")));

        // the default rule converts audited bills only
        try {
            // Status A fails the default rule's condition, so push throws TmcBizException rather
            // than returning; fail() catches the case where nothing is thrown.
            TmcBotpHelper.push(draft, "cfm_repaymentbill");
            fail();
        } catch (TmcBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("不满足转换规则的条件"));
        }
    }
}

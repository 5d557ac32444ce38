package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.DebtData.d;
import static kd.tmc.fbp.common.helper.DebtData.eq;
import static kd.tmc.fbp.common.helper.DebtData.id;
import static kd.tmc.fbp.common.helper.DebtData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/** CRD1: the available amount of a credit limit as bills occupy, return and give back their share (creditm service). */
public class CrdAvailableTest {

    private static long limit(String number) {
        long org = id(save("bos_org", "number", number, "enable", true));
        return id(save("cfm_creditlimit", "billno", number, "org", org, "credittype", 11L, "totalamt", 1000,
                "startdate", d("2024-01-01"), "enddate", d("2024-12-31")));
    }

    private static void available(String expected, long limit) {
        eq(expected, CreditLimitServiceHelper.getCreditLimitAvaAmt(limit, null, 11L, d("2024-03-01"), d("2024-06-30")));
    }

    private static BigDecimal used(DynamicObject bill, String field) {
        return CreditLimitServiceHelper.getCreditUseBill(id(bill), "cfm_loanbill").getBigDecimal(field);
    }

    @Test
    public void availableFallsOnConfirmAndRisesOnCancel() {
        long limit = limit("CL-1");
        DynamicObject loan = save("cfm_loanbill", "billno", "LB-1", "amount", 300, "creditlimit", limit);
        available("1000", limit);

        CreditLimitServiceHelper.confirmCreditLimit(loan, null, false, d("2024-03-05"));
        available("700", limit);
        eq("300", used(loan, "amount"));
        // the check answers the available amount and whether the amount fits in it
        CreditLimitUseBean check = new CreditLimitUseBean();
        check.setCreditLimitId(limit);
        check.setBizAmt(new BigDecimal("700"));
        CreditLimitF7ResBean res = CreditLimitServiceHelper.validataCreditLimitAmt(check);
        assertTrue(res.isPass());
        eq("700", res.getAvaAmt());
        check.setBizAmt(new BigDecimal("800"));
        res = CreditLimitServiceHelper.validataCreditLimitAmt(check);
        assertFalse(res.isPass());
        eq("700", res.getAvaAmt());
        eq("800", res.getBizAmt());

        CreditLimitServiceHelper.cancelCreditLimit(loan, null, false);
        available("1000", limit);
        assertNull(CreditLimitServiceHelper.getCreditUseBill(id(loan), "cfm_loanbill"));
        // a period the limit does not cover has nothing available
        eq("0", CreditLimitServiceHelper.getCreditLimitAvaAmt(limit, null, 11L, d("2025-01-01"), d("2025-03-01")));
    }

    @Test
    public void preOccupationTurnsRealAndReturnsGiveBack() {
        long limit = limit("CL-2");
        DynamicObject apply = save("cfm_loanbill", "billno", "AP-1", "amount", 500, "creditlimit", limit);
        DynamicObject draw = save("cfm_loanbill", "billno", "LB-2", "amount", 200, "creditlimit", limit);
        DynamicObject repay = save("cfm_repaymentbill", "billno", "RP-1");

        // the drawing takes over 200 of the application's pre-occupation: the total held stays 500
        CreditLimitServiceHelper.confirmCreditLimit(apply, null, true, d("2024-03-01"));
        available("500", limit);
        assertEquals(apply.getPkValue(), CreditLimitServiceHelper.confirmCreditLimit(draw, apply, false, d("2024-03-02")).getPreId());
        available("500", limit);
        eq("200", used(apply, "returnamt"));

        // a repayment gives back its amount until it is cancelled; the last one gives back all that is left
        CreditLimitServiceHelper.returnCreditLimit(repay, draw, false, new BigDecimal("50"), id(repay), false, d("2024-04-01"));
        available("550", limit);
        CreditLimitServiceHelper.cancelReturnCreditLimit(repay, draw, false, id(repay), false);
        available("500", limit);
        CreditLimitServiceHelper.returnCreditLimit(repay, draw, false, new BigDecimal("50"), id(repay), true, d("2024-05-01"));
        available("700", limit);
        assertNull(CreditLimitServiceHelper.getCreditUseBill(id(draw), "cfm_loanbill"));

        // cancelling the drawing hands its 200 back to the application's pre-occupation
        CreditLimitServiceHelper.cancelCreditLimit(draw, apply, false);
        available("500", limit);
        eq("0", used(apply, "returnamt"));
    }
}

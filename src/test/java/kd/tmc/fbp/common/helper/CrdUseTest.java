/*
 * Walks one credit limit of 1000 through a sequence of uses and returns, and checks after every
 * step what is left available. Each step starts from the amount the one before it left, so the
 * calls must stay in this order. available() passes only the limit id and leaves every other
 * filter null.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.DebtData.d;
import static kd.tmc.fbp.common.helper.DebtData.eq;
import static kd.tmc.fbp.common.helper.DebtData.id;
import static kd.tmc.fbp.common.helper.DebtData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

public class CrdUseTest {

    private static void available(String expected, long limit) {
        eq(expected, CreditLimitServiceHelper.getCreditLimitAvaAmt(limit, null, null, null, null));
    }

    @Test
    public void automaticUseIsUpdatedAndDeleted() {
        long limit = id(save("cfm_creditlimit", "totalamt", 1000));
        CreditLimitUseBean use = new CreditLimitUseBean();
        use.setCreditLimitId(limit);
        use.setEntityName("cfm_loanbill");
        // Bill id 55 has no saved loan bill; the use is found again by entity name and this id in
        // the update and delete calls.
        use.setPkId(55L);
        use.setBizAmt(new BigDecimal("100"));
        CreditLimitServiceHelper.autoUseCreditLimit(use);
        available("900", limit);
        // The update replaces the used 100 with 250 instead of adding to it: 1000 - 250 = 750.
        CreditLimitServiceHelper.updateCreditLimitUse("cfm_loanbill", 55L, new BigDecimal("250"), false);
        available("750", limit);
        // Deleting answers a map from bill id to a count of 1 and gives the whole amount back.
        assertEquals("{55=1}", CreditLimitServiceHelper.deleteCreditLimitUse(55L, Collections.emptySet()).toString());
        available("1000", limit);
    }

    private static ReturnCreditLimitInfo info(DynamicObject draw, long returnBillId, String amount) {
        ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
        info.setId(id(draw));
        info.setEntityName("cfm_loanbill");
        info.setReturnBillId(returnBillId);
        info.setReturnAmt(new BigDecimal(amount));
        return info;
    }

    @Test
    public void returnsByEntryOrInBatchesAndCancelsThem() {
        long limit = id(save("cfm_creditlimit", "totalamt", 1000));
        DynamicObject draw = save("cfm_loanbill", "billno", "LB-1", "amount", 600, "creditlimit", limit);
        DynamicObject repay = save("cfm_repaymentbill", "billno", "RP-1");
        // Confirming the drawing occupies its 600, leaving 400.
        CreditLimitServiceHelper.confirmCreditLimit(draw, null, false, d("2024-03-01"));
        Map<Long, BigDecimal> entryAmounts = new HashMap<>();
        entryAmounts.put(1L, new BigDecimal("100"));
        entryAmounts.put(2L, new BigDecimal("50"));
        // The entry returns give back 100 + 50: 400 + 150 = 550.
        CreditLimitServiceHelper.returnCreditLimitByEntry(repay, draw, false, entryAmounts, id(repay), false);
        available("550", limit);
        // The batch return of 200 under return bill 82 raises the available amount to 750.
        CreditLimitServiceHelper.batchRreturnCreditLimit(Collections.singletonList(info(draw, 82L, "200")));
        available("750", limit);
        // Cancelling 150 of the entry returns brings it to 600, and cancelling the batch return of
        // 200 brings it to 400.
        CreditLimitServiceHelper.cancelReturnCreditLimit(repay, draw, false, new BigDecimal("150"), id(repay));
        available("600", limit);
        CreditLimitServiceHelper.batchCancelReturnCreditLimit(Collections.singletonList(info(draw, 82L, "200")));
        available("400", limit);
    }
}

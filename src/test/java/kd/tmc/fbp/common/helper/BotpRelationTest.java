/*
 * Checks writing, finding and deleting one BOTP link between a loan bill and a repayment bill
 * through TmcBotpHelper. bill() saves a bill with just a number, and trackerRows() counts rows for
 * a target id straight from T_BOTP_BillTracker, so the tests check what is stored as well as what
 * the helper lookups return. The first test looks the pair up from each side; the second writes
 * the same link twice, checks it is stored once, then deletes it.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** BOTP7 + BOTP1: a link written by saveRelation, then found from either side, and deleted. */
public class BotpRelationTest {

    private static DynamicObject bill(String entity, String billno) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billno);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Counts by target bill id alone, so it sees every tracker row pointing at that id from any
     * source; the lambda gives 0 when no row comes back.
     */
    private static long trackerRows(Long targetId) {
        return DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM T_BOTP_BillTracker WHERE FTBillId = ?",
                new Object[]{targetId}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    public void savedRelationFindsBothBills() {
        DynamicObject loan = bill("cfm_loanbill", "LB-101");
        DynamicObject repay = bill("cfm_repaymentbill", "RB-101");

        // This form takes the entities and keys from the bills themselves, so both must already be
        // saved.
        TmcBotpHelper.saveRelation(loan, repay);

        DynamicObject target = TmcBotpHelper.getTargetBill("cfm_loanbill", loan.getPkValue(), "cfm_repaymentbill");
        assertEquals(repay.getPkValue(), target.getPkValue());
        assertEquals("RB-101", target.getString("billno"));
        DynamicObject source = TmcBotpHelper.getSourceBill("cfm_repaymentbill", repay.getPkValue(), "cfm_loanbill");
        assertEquals(loan.getPkValue(), source.getPkValue());
        assertEquals("LB-101", source.getString("billno"));
    }

    @Test
    public void relationIsWrittenOnceAndDeleted() {
        DynamicObject loan = bill("cfm_loanbill", "LB-102");
        DynamicObject repay = bill("cfm_repaymentbill", "RB-102");
        Long loanId = (Long) loan.getPkValue();
        Long repayId = (Long) repay.getPkValue();

        TmcBotpHelper.saveRelation("cfm_loanbill", loanId, "cfm_repaymentbill", repayId);
        // A repeated call must not add a second tracker row, as the count of 1 below checks.
        TmcBotpHelper.saveRelation("cfm_loanbill", loanId, "cfm_repaymentbill", repayId);
        assertEquals(1, trackerRows(repayId));
        assertTrue(TmcBotpHelper.isExistsBotp("cfm_loanbill", loanId, "cfm_repaymentbill", repayId));
        assertArrayEquals(new Long[]{loanId}, TmcBotpHelper.getSourceBillIds("cfm_repaymentbill", repayId, "cfm_loanbill"));

        // Takes the target entity, the source id and the target id; afterwards no lookup finds the
        // link from either side.
        TmcBotpHelper.deleteRation("cfm_repaymentbill", loanId, repayId);
        assertEquals(0, trackerRows(repayId));
        assertFalse(TmcBotpHelper.isExistsBotp("cfm_loanbill", loanId, "cfm_repaymentbill", repayId));
        assertNull(TmcBotpHelper.getTargetBill("cfm_loanbill", loanId, "cfm_repaymentbill"));
    }
}

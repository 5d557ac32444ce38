/*
 * Checks TmcBotpHelper.addLinkEntity, which fills the repay_entry_lk link rows under each
 * repay_entry row whose e_srcbillid matches a given loan bill. repay() builds an unsaved repayment
 * bill with srcbilltype set to the loan entity and one entry row per source id, and links() reads
 * one row's link collection. The first test saves and reloads the bill to show the link is stored;
 * the second checks which rows are left alone.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** BOTP8: link rows (repay_entry_lk) added to the entry rows of a repayment bill that were made from a loan bill. */
public class BotpLinkEntityTest {

    private static final String LOAN = "cfm_loanbill";

    /**
     * Entry rows follow the order of the ids, so a row index in the tests matches an argument
     * position.
     */
    private static DynamicObject repay(long... srcBillIds) {
        DynamicObject repay = BusinessDataServiceHelper.newDynamicObject("cfm_repaymentbill");
        repay.set("srcbilltype", LOAN);
        for (long id : srcBillIds) {
            repay.getDynamicObjectCollection("repay_entry").addNew().set("e_srcbillid", id);
        }
        return repay;
    }

    private static DynamicObjectCollection links(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("repay_entry").get(row).getDynamicObjectCollection("repay_entry_lk");
    }

    @Test
    public void rowMadeFromTheLoanGetsItsLink() {
        long loanId = BaseData.save(LOAN, "billno", "LB-1");
        DynamicObject repay = repay(loanId);

        TmcBotpHelper.addLinkEntity(repay, "repay_entry", "srcbilltype", BusinessDataServiceHelper.loadSingle(loanId, LOAN), "e_srcbillid");
        SaveServiceHelper.save(new DynamicObject[]{repay});

        DynamicObject link = links(BusinessDataServiceHelper.loadSingle(repay.getPkValue(), "cfm_repaymentbill"), 0).get(0);
        // The source table id is the loan's main-table id from metadata, and the link stores the
        // loan id as both its bill id and its row id.
        assertEquals(EntityMetadataCache.loadMainTableDefine(LOAN).getTableId().longValue(), link.getLong("repay_entry_lk_stableid"));
        assertEquals(loanId, link.getLong("repay_entry_lk_sbillid"));
        assertEquals(loanId, link.getLong("repay_entry_lk_sid"));
    }

    @Test
    public void rowsOfOtherSourcesOrAlreadyLinkedAreLeft() {
        long loanId = BaseData.save(LOAN, "billno", "LB-2");
        // Row 0 points at another id (loanId + 1); row 1 points at the loan but already carries a
        // link with sbillid 7.
        DynamicObject repay = repay(loanId + 1, loanId);
        links(repay, 1).addNew().set("repay_entry_lk_sbillid", 7L);

        TmcBotpHelper.addLinkEntity(repay, "repay_entry", "srcbilltype", BusinessDataServiceHelper.loadSingle(loanId, LOAN), "e_srcbillid");

        // The unmatched row gets no link, and the linked row keeps its one existing link rather
        // than gaining a second.
        assertEquals(0, links(repay, 0).size());
        assertEquals(1, links(repay, 1).size());
        assertEquals(7L, links(repay, 1).get(0).getLong("repay_entry_lk_sbillid"));
    }
}

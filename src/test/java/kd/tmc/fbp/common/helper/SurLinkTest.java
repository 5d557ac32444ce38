/*
 * Tests SuretyHelper, which links surety bills to the debt bills they secure. handIn stores two
 * registered payable drafts, a credit limit, and surety bill "surety" in status C: bank "Bank 1",
 * amount 200, debt entries for draft (source auto) and id 999 (source hand), and a credit entry
 * for the limit. It also stores surety2 in status A for draft2 and a release bill repaying draft.
 * All tests share this data, and the unlink test saves changes to surety that other tests read.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.DebtData.bill;
import static kd.tmc.fbp.common.helper.DebtData.d;
import static kd.tmc.fbp.common.helper.DebtData.eq;
import static kd.tmc.fbp.common.helper.DebtData.id;
import static kd.tmc.fbp.common.helper.DebtData.row;
import static kd.tmc.fbp.common.helper.DebtData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SurLinkTest {

    private static DynamicObject draft;
    private static DynamicObject draft2;
    private static DynamicObject limit;
    private static DynamicObject surety;
    private static DynamicObject surety2;

    @BeforeClass
    public static void handIn() {
        draft = save("cdm_payablebill", "draftbillstatus", "registered");
        draft2 = save("cdm_payablebill", "draftbillstatus", "registered");
        limit = save("cfm_creditlimit", "totalamt", 1000);
        surety = bill("fbd_suretybill", "billstatus", "C", "finorginfo", save("bd_finorginfo", "name", "Bank 1"),
                "amount", 200, "expiredate", d("2024-04-01"));
        row(surety, "entry", "debtbillid", id(draft), "suretysource", "auto");
        // 999 is an id no stored bill has, so this entry is never matched by the draft.
        row(surety, "entry", "debtbillid", 999L, "suretysource", "hand");
        row(surety, "entry_credit", "creditbillid", limit);
        save(surety);
        surety2 = save(row(bill("fbd_suretybill", "billstatus", "A", "amount", 50), "entry", "debtbillid", id(draft2)));
        // This release bill is what makes alreadySuretyRepay true for draft as a payable bill.
        save("fbd_suretyreleasebill", "repaybillid", id(draft), "repaybilltype", "cdm_payablebill");
    }

    private static DynamicObject reload(DynamicObject o) {
        // Loads a fresh copy by primary key and entity name, so assertions see what was saved
        // rather than the in-memory object.
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDataEntityType().getName());
    }

    @Test
    public void mapsFieldNamesPerEntity() {
        assertEquals("amounttotal", SuretyHelper.getBizPropName("cdm_payablebill_ap_manual", "amount"));
        assertEquals("number", SuretyHelper.getBizPropName("creditm_limit_framework", "billno"));
        assertEquals("drawtype", SuretyHelper.getBizPropName("cfm_loanbill", "suretystatus"));
        // The mapping depends on the entity: the same key "amount" gives amounttotal for the
        // manual payable bill but has no mapping for the loan contract.
        assertNull(SuretyHelper.getBizPropName("cfm_loancontract_bo", "amount"));
    }

    @Test
    public void knowsWhetherARepaymentWasStarted() {
        assertTrue(SuretyHelper.alreadySuretyRepay(id(draft), "cdm_payablebill"));
        // The same id under another bill type finds no repayment, so the type must match too.
        assertFalse(SuretyHelper.alreadySuretyRepay(id(draft), "cfm_loanbill"));
    }

    @Test
    public void showsTheSuretyOfABillAndUnlinksIt() {
        DynamicObject bill = reload(draft);
        // Fills the bill's entry_surety from the surety entry that points at it, with the surety
        // id, the surety's amount of 200 and the entry's source.
        SuretyHelper.setSuretyInfo(bill);
        DynamicObject shown = bill.getDynamicObjectCollection("entry_surety").get(0);
        assertEquals(id(surety), shown.getLong("suretybill.id"));
        eq("200", shown.get("suretyamount"));
        assertEquals("auto", shown.getString("suretysource"));
        // Unlinking drops only the surety entry pointing at draft. The 999 entry and the credit
        // entry stay, as the reload below shows.
        SuretyHelper.cancelSuretiesLink(new DynamicObject[]{bill});
        DynamicObject saved = reload(surety);
        assertEquals(999L, saved.getDynamicObjectCollection("entry").get(0).getLong("debtbillid"));
        assertEquals(1, saved.getDynamicObjectCollection("entry").size());
        assertEquals(1, saved.getDynamicObjectCollection("entry_credit").size());
    }

    @Test
    public void findsSuretiesByStatusAndSide() {
        // surety2 is in status A: the plain lookup skips it, while the all-status lookup returns
        // it.
        assertNull(SuretyHelper.loadSuretyByBizId(id(draft2), "cdm_payablebill"));
        assertEquals(surety2.getPkValue(), SuretyHelper.loadSuretyByBizIdAllStatus(id(draft2), "cdm_payablebill").getPkValue());
        // The credit limit is found through entry_credit rather than the debt entry.
        assertEquals(surety.getPkValue(), SuretyHelper.loadSuretyByBizId(id(limit), "cfm_creditlimit").getPkValue());
        // The batch filter matches any of the given ids, so 999 finds surety and draft2 finds
        // surety2.
        assertEquals(Arrays.asList(surety.getPkValue(), surety2.getPkValue()), QueryServiceHelper.queryPrimaryKeys("fbd_suretybill",
                SuretyHelper.getBatchSuretyEntryFilter(Arrays.asList(999L, id(draft2)), "cdm_payablebill").toArray(), "id", -1));
        assertEquals(Arrays.asList(surety2.getPkValue()), QueryServiceHelper.queryPrimaryKeys("fbd_suretybill",
                new QFilter[]{SuretyHelper.getSuretyEntryFilterWithSave(id(draft2), "cdm_payablebill")}, null, -1));
        DynamicObject bill = reload(draft2);
        SuretyHelper.setSuretyEntryInfo(bill, new DynamicObject[]{reload(surety)});
        assertEquals("hand", bill.getDynamicObjectCollection("entry_surety").get(0).getString("suretysource"));
        // Returns the limit with its entry_credit emptied.
        assertTrue(SuretyHelper.removeSuretyLink(reload(limit)).getDynamicObjectCollection("entry_credit").isEmpty());
    }
}

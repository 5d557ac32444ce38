/*
 * Checks the TmcBusinessBaseHelper lookups that turn a form id, bill form id or app id into
 * product-type ids, trade-type filters, a source module, a default business type, a bill form id,
 * an org filter and a maker check. The view builder wraps a show parameter in a BillView so the
 * filter helpers can read the app id and form id from it. The org-filter test first saves an org
 * view, two orgs and grants for user 5, and sets that user on the request, so its expected filter
 * comes from those rows.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** BASE6 product types, list filters, modules of form ids, org filters; BASE7 the maker of a form. */
public class BaseFormTest {

    /**
     * The entity passed to BillView.create is the same in every test; only the app id and form id
     * set on the parameter change, and setFormShowParameter attaches them so the helper reads them
     * from the view.
     */
    private static BillView view(FormShowParameter parameter, String appId, String formId) {
        BillView view = BillView.create("bd_currency");
        parameter.setAppId(appId);
        parameter.setFormId(formId);
        view.setFormShowParameter(parameter);
        return view;
    }

    @Test
    public void tradeTypeFilterOfAFeeBillList() {
        // The list's own form id is the generic bos_list, so the single id 1036 in the expected
        // filter follows from the bill form id; 1036 is also the middle id of the three gm ids
        // below.
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("gm_pledgefeebill");
        assertEquals("id in [1036]", TmcBusinessBaseHelper.getTradeTypeFilter(view(list, "gm", "bos_list")).toString());
    }

    @Test
    public void productTypesByModuleAndFeeBill() {
        // Without a form id, module gm gives three ids in this order, and gm_contractfeebill
        // narrows that to the last one; tm gives 13 ids; an unknown module gives an empty list
        // rather than null, since isEmpty would fail on null.
        assertEquals(Arrays.asList(1035L, 1036L, 1037L), TmcBusinessBaseHelper.getProductTypeId("gm"));
        assertEquals(Arrays.asList(1037L), TmcBusinessBaseHelper.getProductTypeId("gm", "gm_contractfeebill"));
        assertEquals(13, TmcBusinessBaseHelper.getProductTypeId("tm").size());
        assertTrue(TmcBusinessBaseHelper.getProductTypeId("xx").isEmpty());
        // the letter-of-credit fee scheme asks for the lc types whatever its app
        assertEquals("type in [1007, 1008, 1009, 1010, 1011]", TmcBusinessBaseHelper.getTradeTypeFilter(
                view(new FormShowParameter(), "fbd", "fbd_feescheme_lc"), "type").toString());
    }

    @Test
    public void moduleOfAFormIdAndFeeBill() {
        // cfm_loanbill_bond and cfm_creditlimit both start with cfm but map to bdim and creditm,
        // while plain cfm_loanbill keeps cfm; a form of another module gives a single space.
        assertEquals("bdim", TmcBusinessBaseHelper.getAppSource("cfm_loanbill_bond"));
        assertEquals("creditm", TmcBusinessBaseHelper.getAppSource("cfm_creditlimit"));
        assertEquals("cfm", TmcBusinessBaseHelper.getAppSource("cfm_loanbill"));
        assertEquals(" ", TmcBusinessBaseHelper.getAppSource("cas_paybill"));
        // In these cases the default business type is the fee bill's module prefix, and null falls
        // back to cfm.
        assertEquals("lc", TmcBusinessBaseHelper.getDefaultBizType("lc_feebill"));
        assertEquals("gm", TmcBusinessBaseHelper.getDefaultBizType("gm_pledgefeebill"));
        assertEquals("cfm", TmcBusinessBaseHelper.getDefaultBizType(null));
        // creditm_limit_framework maps to cfm_creditlimit, while an id with no mapping comes back
        // unchanged.
        assertEquals("cfm_creditlimit", TmcBusinessBaseHelper.getBillFormId("creditm_limit_framework"));
        assertEquals("cas_paybill", TmcBusinessBaseHelper.getBillFormId("cas_paybill"));
    }

    @Test
    public void orgFilterUsesTheBillsOrgFieldAndStatusField() {
        // Both orgs are fund orgs in the default view 08, and user 5 is granted both, but only the
        // enabled one appears in the expected filters, so disabled orgs are dropped.
        long view = save("bos_org_viewschema", "number", "08", "treetype", "08", "isdefault", true);
        long fund = save("bos_org", "enable", true, "fisbankroll", true);
        long off = save("bos_org", "enable", false, "fisbankroll", true);
        save("bos_org_structure", "view", view, "org", fund);
        save("bos_org_structure", "view", view, "org", off);
        // The filter is built from the grants of the request's user, so this must be set before
        // getOrgFilter is called.
        RequestContext.get().setUserId("5");
        PermissionServiceHelper.grant(5L, fund, null, null, null);
        PermissionServiceHelper.grant(5L, off, null, null, null);

        // Each bill uses its own field names, billstatus with company and status with org, while
        // both filters require status C.
        assertEquals("billstatus = C AND (company in [" + fund + "])", TmcBusinessBaseHelper.getOrgFilter("cdm_payablebill").toString());
        assertEquals("status = C AND (org in [" + fund + "])", TmcBusinessBaseHelper.getOrgFilter("cfm_creditlimit").toString());
    }

    @Test
    public void formMadeByAnotherMakerIsNotThePlatformsOwn() {
        // Stores a form design row whose maker is isv_x; checkFormISV is false for that form and
        // also for cas_recbill, which has no design row at all.
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign values (?, ?, ?, ?)", new Object[]{"1", "cas_paybill", "isv_x", "0"});
        assertFalse(TmcBusinessBaseHelper.checkFormISV("cas_paybill"));
        assertFalse(TmcBusinessBaseHelper.checkFormISV("cas_recbill"));
    }
}

/*
 * Checks drawing loan bills into a repayment bill page through TmcBotpHelper: doDraw fills the
 * page's model from chosen source rows, and doBeforeDraw opens the filtered source list. Each test
 * saves loan bills with loan() and wraps one id with rows() before handing it to the helper. It
 * then reads the results back from the shared BillView: its model, the forms it was asked to show
 * and its tip notifications. JUnit builds a new instance for each test method, so the shown forms
 * build up only within one test, and get(0) means that test's first shown form.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** BOTP4: a repayment bill page draws (选单) loan bills by the rules in botp/cfm_loanbill-cfm_repaymentbill.json. */
public class BotpDrawTest {

    private static final String LOAN = "cfm_loanbill";
    private static final String REPAY = "cfm_repaymentbill";

    /**
     * One repayment-bill page per test; every helper call in a test adds to its list of shown
     * forms and notifications.
     */
    private final BillView view = BillView.create(REPAY);

    /**
     * Saves a loan bill with the given status, org id (null is allowed) and amount string, and
     * returns the key assigned on save; the cast needs that key to be a Long.
     */
    private static long loan(String status, Long org, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(LOAN);
        bill.set("billstatus", status);
        bill.set("org", org);
        bill.set("amount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return (Long) bill.getPkValue();
    }

    /**
     * Builds a one-row selection that holds only the primary key, the form in which the draw
     * helper takes the chosen source rows.
     */
    private static ListSelectedRowCollection rows(long id) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(id);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        return rows;
    }

    @Test
    public void drawFillsThePageAndNumbersTheBill() {
        long org = BaseData.save("bos_org", "name", "总部");

        // Status C with amount 800 is expected to pass the rule, carrying amount into repayamount
        // and org into org.
        TmcBotpHelper.doDraw(view, LOAN, REPAY, rows(loan("C", org, "800")));

        DynamicObject repay = view.getModel().getDataEntity();
        assertEquals(0, new BigDecimal("800").compareTo(repay.getBigDecimal("repayamount")));
        assertEquals(org, repay.getDynamicObject("org").getPkValue());
        // The number is expected here because an org was set; in the next test a null org leaves
        // billno null.
        assertEquals("CFM_REPAYMENTBILL-000001", repay.getString("billno"));
        assertTrue(view.getModel().getDataChanged());
    }

    @Test
    public void failedDrawShowsTheReportAndNoOrgLeavesNoNumber() {
        // Status A fails the draw, so the view is asked to show the conversion report for the
        // target entity instead of filling the page.
        TmcBotpHelper.doDraw(view, LOAN, REPAY, rows(loan("A", null, "100")));
        assertEquals("botp_convertreport", view.getShownForms().get(0).getFormId());
        assertEquals(REPAY, view.getShownForms().get(0).getCustomParams().get("targetentitynumber"));

        // Status C with no org fills the page but gets no bill number.
        TmcBotpHelper.doDraw(view, LOAN, REPAY, rows(loan("C", null, "100")));
        assertNull(view.getModel().getDataEntity().getString("billno"));
    }

    @Test
    public void sourceListFilteredByStatusRuleOrgRightsAndCaller() {
        // The current user is set to 1 and granted rights before the list filter is built, so the
        // org-rights part of the filter has a user.
        RequestContext.get().setUserId("1");
        PermissionServiceHelper.grant(1L, null, null, null, null);
        long fundOrg = BaseData.save("bos_org", "name", "资金组织", "fisbankroll", true, "enable", true);
        long otherOrg = BaseData.save("bos_org", "name", "其他组织", "fisbankroll", false, "enable", true);
        // Only this bill should pass, because each of the other three fails one check: an org
        // without fisbankroll, status A, and amount 50 against the caller's amount > 100 filter.
        long shown = loan("C", fundOrg, "500");
        loan("C", otherOrg, "500");
        loan("A", fundOrg, "500");
        loan("C", fundOrg, "50");

        TmcBotpHelper.doBeforeDraw(view, LOAN, REPAY, true, new QFilter("amount", ">", 100), null);
        // Drawing in the reverse direction finds no rule, so it adds the tip and shows no second
        // form; the size and tip checks below depend on this.
        TmcBotpHelper.doBeforeDraw(view, REPAY, LOAN, true, null, null);

        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals(LOAN, list.getBillFormId());
        QFilter filter = list.getListFilterParameter().getFilter();
        // Runs the built filter against the loan bills to show which ones it lets through.
        DynamicObjectCollection found = QueryServiceHelper.query(LOAN, "id", filter.toArray());
        assertEquals(1, found.size());
        assertEquals(shown, found.get(0).getLong("id"));
        assertEquals("loan_entry", list.getListFilterParameter().getSelectEntity());
        assertEquals(Boolean.FALSE, list.getCustomParams().get("ismergerows"));
        assertEquals(1, view.getShownForms().size());
        assertEquals(Collections.singletonList("没有有效的转换规则,请联系管理员配置。"), view.getTipNotifications());
    }
}

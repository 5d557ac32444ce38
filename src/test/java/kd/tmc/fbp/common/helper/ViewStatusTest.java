/*
 * Tests TmcViewInputHelper rules that make fields required, disabled or hidden depending on a
 * status field, plus overloads that set those states directly, narrowing of combo items, and F7
 * list filters. page builds a loan bill page over a new bill with only billstatus set, so each
 * rule is applied against that status.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** VIEW1: fields made required, disabled or hidden by the bill's status; combo items and F7 lists narrowed. */
public class ViewStatusTest {

    private static BillView page(String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill");
        bill.set("billstatus", status);
        return new BillView(bill);
    }

    private static boolean must(BillView view, String key) {
        // Reads the must-input flag of the field's control.
        return view.<FieldEdit>getControl(key).isMustInput();
    }

    @Test
    public void auditedBillFieldsFollowTheStatus() {
        BillView view = page("C");
        // The bill is in C, one of the listed statuses C and D, so both fields become required,
        // including the entry field e_loanamount.
        TmcViewInputHelper.registerMustInput(view, view.getModel(), new String[]{"bizdate", "e_loanamount"}, "billstatus", "C", "D");
        TmcViewInputHelper.registerDisableStatus(view, view.getModel(), new String[]{"amount"}, "billstatus", "C");
        // The field shows only in status A, so a bill in C hides it.
        TmcViewInputHelper.registerShowingStatus(view, view.getModel(), new String[]{"expiredate"}, "billstatus", "A");
        assertTrue(must(view, "bizdate") && must(view, "e_loanamount"));
        assertEquals(Boolean.FALSE, view.getEnable("amount"));
        assertEquals(Boolean.FALSE, view.getVisible("expiredate"));
    }

    @Test
    public void otherStatusFixedStatesComboItemsAndF7List() {
        BillView view = page("A");
        TmcViewInputHelper.registerDisableStatus(view, view.getModel(), "amount", "billstatus", "C");
        // Status A is not the listed C, so amount stays enabled.
        assertEquals(Boolean.TRUE, view.getEnable("amount"));
        assertFalse(TmcViewInputHelper.isStatusMatch(view.getModel(), "billstatus"));

        TmcViewInputHelper.registerMustInput(view, new String[]{"billno", "amount"});
        // Passing false clears the required flag that the previous line set on amount.
        TmcViewInputHelper.registerMustInput(view, false, "amount");
        TmcViewInputHelper.registerDisableStatus(view, new String[]{"org"});
        TmcViewInputHelper.registerShowingStatus(view, new String[]{"region"});
        TmcViewInputHelper.registerVisibleStatus(view, new String[]{"contractno"}, false);
        assertTrue(must(view, "billno"));
        assertFalse(must(view, "amount"));
        assertEquals(Boolean.FALSE, view.getEnable("org"));
        assertEquals(Boolean.TRUE, view.getVisible("region"));
        assertEquals(Boolean.FALSE, view.getVisible("contractno"));

        // Only values that are in the list and are items of the combo remain. X is not an item, so
        // only C, captioned 已审核, is left.
        TmcViewInputHelper.resetComboItems(Arrays.asList("C", "X"), "billstatus", view);
        ComboEdit combo = view.getControl("billstatus");
        assertEquals(1, combo.getComboItems().size());
        assertEquals("已审核", combo.getComboItems().get(0).getCaption().getLocaleValue());

        // The filter function runs when the F7 is opened. click returns the list parameter
        // carrying the filter, and the same parameter is recorded as a shown form.
        TmcViewInputHelper.addF7Filter(view, "currency", e -> new QFilter("number", "=", "CNY"));
        ListShowParameter list = view.<BasedataEdit>getControl("currency").click();
        assertEquals("CNY", list.getListFilterParameter().getFilter().getValue());
        assertEquals(list, view.getShownForms().get(0));
    }
}

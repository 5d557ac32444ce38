/*
 * Tests TmcViewInputHelper.checkMustInput on a new loan bill page. It returns false when any
 * listed field is empty. With the flag true, it reports empty fields as error field tips; with it
 * false, it reports them in one notification naming their captions. A zero amount counts as empty.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.mvc.bill.BillView;

/** VIEW2: must-input checks on a bill page, shown as field tips or as one notification. */
public class ViewMustInputTest {

    @Test
    public void emptyFieldShowsTipFilledFieldDoesNot() {
        BillView view = BillView.create("cfm_loanbill");
        IDataModel model = view.getModel();

        assertFalse(TmcViewInputHelper.checkMustInput(view, model, true, "bizdate"));
        // One empty field gives one error tip keyed by the field, with the text 值不能为空。.
        assertEquals(1, view.getFieldTips().size());
        FieldTip tip = view.getFieldTips().get(0);
        assertEquals("bizdate", tip.getFieldKey());
        assertEquals(FieldTip.FieldTipsLevel.Error, tip.getLevel());
        assertEquals("值不能为空。", tip.getTip());

        model.setValue("bizdate", new Date());
        assertTrue(TmcViewInputHelper.checkMustInput(view, model, true, "bizdate"));
        // A filled field returns true, but the earlier tip is not removed, so the count stays at
        // 1. No notification is added.
        assertEquals(1, view.getFieldTips().size());
        assertTrue(view.getTipNotifications().isEmpty());
    }

    @Test
    public void notificationNamesEveryEmptyField() {
        BillView view = BillView.create("cfm_loanbill");
        IDataModel model = view.getModel();

        // a zero amount counts as empty
        assertFalse(TmcViewInputHelper.checkMustInput(view, model, false, "bizdate", "amount", "billno"));
        // The captions are joined with ", " in argument order.
        assertEquals(Collections.singletonList("请填写“提款日期, 提款金额, 单据编号”。"), view.getTipNotifications());

        model.setValue("amount", new BigDecimal("100"));
        model.setValue("billno", "LB-001");
        assertFalse(TmcViewInputHelper.checkMustInput(view, model, false, "bizdate", "amount", "billno"));
        // Each failing call adds a notification. The second lists only bizdate, the one field
        // still empty.
        assertEquals("请填写“提款日期”。", view.getTipNotifications().get(1));
        assertTrue(view.getFieldTips().isEmpty());

        // with tips, several fields give one tip per empty field and no notification
        assertFalse(TmcViewInputHelper.checkMustInput(view, model, true, "bizdate", "amount", "billno"));
        // Only bizdate is still empty, so there is one tip, and the notification count stays at 2.
        assertEquals(1, view.getFieldTips().size());
        assertEquals("bizdate", view.getFieldTips().get(0).getFieldKey());
        assertEquals(2, view.getTipNotifications().size());
    }
}

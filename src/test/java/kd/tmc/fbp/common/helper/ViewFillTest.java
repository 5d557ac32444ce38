/*
 * Tests TmcViewInputHelper filling a loan bill page's model. It covers setting and clearing values
 * without property-change events, filling the banksyndicate entry from maps of field name to
 * value, and setting values without raising the changed mark. Rows are rendered as role and bank
 * name, so a whole fill can be checked as one string.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** VIEW3: values set without change events or the page's changed mark; entry rows filled in one go. */
public class ViewFillTest {

    private static final String ENTRY = "banksyndicate_entry";

    /**
     * Keys are entry field names. The bank may be given as an id or a DynamicObject; the first
     * test fills one of each.
     */
    private static Map<String, Object> row(String role, Object bank) {
        Map<String, Object> row = new HashMap<>();
        row.put("e_bankrole", role);
        row.put("e_bank", bank);
        return row;
    }

    /** Role and bank name of each entry row. */
    private static String rows(AbstractFormDataModel model) {
        StringBuilder rows = new StringBuilder();
        for (DynamicObject r : model.getEntryEntity(ENTRY)) {
            DynamicObject bank = r.getDynamicObject("e_bank");
            // A row without a bank prints "role;", and one with a bank prints "role:name;". With
            // bank id 0, the rows below have no bank.
            rows.append(r.getString("e_bankrole")).append(bank == null ? ";" : ":" + bank.getString("name") + ";");
        }
        return rows.toString();
    }

    @Test
    public void silentValueAndEntryRowsFromMaps() {
        BillView view = BillView.create("cfm_loanbill");
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        long lead = BaseData.save("bd_finorginfo", "name", "牵头行");
        DynamicObject member = BusinessDataServiceHelper.loadSingle(BaseData.save("bd_finorginfo", "name", "参与行"), "bd_finorginfo");

        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "billno", "LB-1");
        TmcViewInputHelper.batchFillEntity(ENTRY, model, Arrays.asList(row("lead", lead), row("member", member)));
        assertEquals("LB-1", model.getValue("billno"));
        assertEquals("lead:牵头行;member:参与行;", rows(model));
    }

    @Test
    public void appendOrReplaceRowsAndKeepChangedMark() {
        BillView view = BillView.create("cfm_loanbill");
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // false appends, so the second call adds c after a and b.
        TmcViewInputHelper.batchFillEntity(ENTRY, model, Arrays.asList(row("a", 0L), row("b", 0L)), false);
        TmcViewInputHelper.batchFillEntity(ENTRY, model, Arrays.asList(row("c", 0L)), false);
        assertEquals("a;b;c;", rows(model));
        model.setDataChanged(false);
        TmcViewInputHelper.batchFillWithoutPropChg(model, view, ENTRY, Arrays.asList(row("d", 0L)), false);
        // The row index is zero-based: row 1 (b) gets its role cleared and prints as null.
        TmcViewInputHelper.clearValWithoutPropChgEvt(view, model, 1, "e_bankrole");
        // Sets row 2 (c). After the three calls above, the changed mark is still false.
        TmcViewInputHelper.setValWithoutDataChanged(model, "e_loanamount", BigDecimal.TEN, 2);
        assertEquals("a;null;c;d;", rows(model));
        assertEquals(BigDecimal.TEN, model.getValue("e_loanamount", 2));
        assertFalse(model.getDataChanged());

        model.setValue("region", "east");
        // The mark was already raised by setValue on region, and this call does not lower it.
        TmcViewInputHelper.setValWithoutDataChanged(model, "billno", "LB-3");
        assertTrue(model.getDataChanged());
        // Without the flag the entry is replaced, leaving only f.
        TmcViewInputHelper.batchFillEntity(ENTRY, model, Arrays.asList(row("f", 0L)));
        TmcViewInputHelper.clearValWithoutPropChgEvt(view, model, "billno", "region");
        assertEquals("f;", rows(model));
        assertNull(model.getValue("billno"));
    }
}

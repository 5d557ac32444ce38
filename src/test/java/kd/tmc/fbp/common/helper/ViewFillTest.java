package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** VIEW3: values set without change events or the page's changed mark; entry rows filled in one go. */
public class ViewFillTest {

    private static Map<String, Object> row(String role, Object bank, String amount) {
        Map<String, Object> row = new HashMap<>();
        row.put("e_bankrole", role);
        row.put("e_bank", bank);
        row.put("e_loanamount", new BigDecimal(amount));
        return row;
    }

    private static List<String> roles(IDataModel model) {
        List<String> roles = new ArrayList<>();
        for (DynamicObject r : model.getEntryEntity("banksyndicate_entry")) {
            roles.add(r.getString("e_bankrole"));
        }
        return roles;
    }

    @Test
    public void silentValueAndEntryRowsFromMaps() {
        BillView view = BillView.create("cfm_loanbill");
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        long lead = BaseData.save("bd_finorginfo", "name", "牵头行");
        DynamicObject member = BusinessDataServiceHelper.loadSingle(BaseData.save("bd_finorginfo", "name", "参与行"), "bd_finorginfo");

        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "billno", "LB-1");
        TmcViewInputHelper.batchFillEntity("banksyndicate_entry", model,
                Arrays.asList(row("lead", lead, "600"), row("member", member, "400")));

        assertEquals("LB-1", model.getValue("billno"));
        DynamicObjectCollection rows = model.getEntryEntity("banksyndicate_entry");
        assertEquals(2, rows.size());
        assertEquals("牵头行", rows.get(0).getDynamicObject("e_bank").getString("name"));
        assertEquals(member.getPkValue(), rows.get(1).getDynamicObject("e_bank").getPkValue());
        assertEquals(0, new BigDecimal("400").compareTo(rows.get(1).getBigDecimal("e_loanamount")));
    }

    @Test
    public void fillAppendsOrReplacesRows() {
        BillView view = BillView.create("cfm_loanbill");
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        TmcViewInputHelper.batchFillEntity("banksyndicate_entry", model, Arrays.asList(row("a", 0L, "1")), false);
        TmcViewInputHelper.batchFillEntity("banksyndicate_entry", model, Arrays.asList(row("b", 0L, "2")), false);
        assertEquals(Arrays.asList("a", "b"), roles(model));
        TmcViewInputHelper.batchFillEntity("banksyndicate_entry", model, Arrays.asList(row("c", 0L, "3")), true);
        assertEquals(Arrays.asList("c"), roles(model));

        model.setDataChanged(false);
        TmcViewInputHelper.batchFillWithoutPropChg(model, view, "banksyndicate_entry", Arrays.asList(row("d", 0L, "4")), false);
        assertEquals(Arrays.asList("c", "d"), roles(model));
        TmcViewInputHelper.batchFillWithoutPropChg(model, view, "banksyndicate_entry", Arrays.asList(row("e", 0L, "5")), true);
        assertEquals(Arrays.asList("e"), roles(model));
        assertFalse(model.getDataChanged());
    }

    @Test
    public void changedMarkKeptAsItWasAndValuesCleared() {
        BillView view = BillView.create("cfm_loanbill");
        IDataModel model = view.getModel();
        TmcViewInputHelper.batchFillEntity("banksyndicate_entry", (AbstractFormDataModel) model,
                Arrays.asList(row("a", 0L, "1"), row("b", 0L, "2")));
        model.setDataChanged(false);

        TmcViewInputHelper.setValWithoutDataChanged(model, "billno", "LB-2");
        TmcViewInputHelper.setValWithoutDataChanged(model, "e_loanamount", new BigDecimal("9"), 1);
        assertFalse(model.getDataChanged());
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) model.getValue("e_loanamount", 1)));
        model.setValue("region", "east");
        TmcViewInputHelper.setValWithoutDataChanged(model, "billno", "LB-3");
        assertTrue(model.getDataChanged());

        model.setDataChanged(false);
        TmcViewInputHelper.clearValWithoutPropChgEvt(view, model, "billno", "region");
        TmcViewInputHelper.clearValWithoutPropChgEvt(view, model, 1, "e_bankrole");
        assertNull(model.getValue("billno"));
        assertNull(model.getValue("region"));
        assertNull(model.getValue("e_bankrole", 1));
        assertEquals("a", model.getValue("e_bankrole", 0));
        assertFalse(model.getDataChanged());
    }
}

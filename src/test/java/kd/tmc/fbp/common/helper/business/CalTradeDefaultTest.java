/*
 * Checks that TradeBusinessHelper.initWorkCalendar and initMarketValue fill a tm_forex form's
 * work-calendar multi-select and market from default tables. Class setup saves two currencies, two
 * calendars and a market, then creates four linked tables. These are a header by trade type,
 * entries by currency, sub-entries naming a market, and calendars per sub-entry, holding one
 * default for trade type 7 in CNY. Each test opens new forms whose trade type is a custom show
 * parameter, so a value set on one form does not reach another.
 */
package kd.tmc.fbp.common.helper.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** CAL8: default work calendars and market of a trade form, by trade type and currency from T_Tbd_Default*. */
public class CalTradeDefaultTest {

    /**
     * Ids of saved base data, shared by all tests in the class.
     */
    private static long cny;
    private static long usd;
    private static long cal1;
    private static long cal2;
    private static long market;
    /**
     * Counter that gives each saved record a distinct number.
     */
    private static int seq;

    private static long save(String entity) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pre-increment, so numbers run entity1, entity2 and so on, and no two saves reuse a
        // number.
        obj.set("number", entity + ++seq);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return (Long) obj.getPkValue();
    }

    /** Trade type 7 in CNY: sub-rows with calendars {1, 2}, {1} and none, each naming the market. */
    @BeforeClass
    public static void handIn() {
        cny = save("bd_currency");
        usd = save("bd_currency");
        cal1 = save("tbd_workcalendar");
        cal2 = save("tbd_workcalendar");
        market = save("tbd_market");
        // Rows link by FId, then FEntryId, then FDetailId.
        DB.execute(DBRoute.base, "CREATE TABLE T_Tbd_Default (FId BIGINT, FTradeTypeId BIGINT)");
        DB.execute(DBRoute.base, "CREATE TABLE T_Tbd_Default_Entrys (FId BIGINT, FEntryId BIGINT, FCurrencyId BIGINT)");
        DB.execute(DBRoute.base, "CREATE TABLE T_Tbd_Default_SubEntrys (FEntryId BIGINT, FDetailId BIGINT, FMarketId BIGINT)");
        DB.execute(DBRoute.base, "CREATE TABLE T_Tbd_Default_Sub_wc (FDetailId BIGINT, FBaseDataId BIGINT)");
        DB.execute(DBRoute.base, "INSERT INTO T_Tbd_Default VALUES (?, ?)", new Object[]{1L, 7L});
        DB.execute(DBRoute.base, "INSERT INTO T_Tbd_Default_Entrys VALUES (?, ?, ?)", new Object[]{1L, 11L, cny});
        // Three sub-entries, 111 to 113, all with the same market.
        for (long detail = 111; detail <= 113; detail++) {
            DB.execute(DBRoute.base, "INSERT INTO T_Tbd_Default_SubEntrys VALUES (?, ?, ?)", new Object[]{11L, detail, market});
        }
        // Sub-entry 111 has both calendars, 112 has cal1 and 113 has none.
        Object[][] calendars = {{111L, cal1}, {111L, cal2}, {112L, cal1}};
        for (Object[] row : calendars) {
            DB.execute(DBRoute.base, "INSERT INTO T_Tbd_Default_Sub_wc VALUES (?, ?)", row);
        }
    }

    private static BillView form(Long currency, String tradeType) {
        BillView view = BillView.create("tm_forex");
        // The helper gets the trade type from this parameter, not from a model field.
        view.getFormShowParameter().setCustomParam("protecttype", tradeType);
        view.getModel().setValue("currency", currency);
        return view;
    }

    private static Set<Long> calendars(IDataModel model) {
        Set<Long> ids = new TreeSet<>();
        // Each row of the multi-select holds the id of one chosen calendar in fbasedataid_id.
        for (DynamicObject row : (DynamicObjectCollection) model.getValue("workcalendar")) {
            // A TreeSet ignores order and collapses repeats, so the comparison cannot show whether
            // cal1 was added once or twice.
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids;
    }

    @Test
    public void fillsDefaultCalendarsOfTradeTypeAndCurrency() {
        BillView view = form(cny, "7");
        TradeBusinessHelper.initWorkCalendar(view.getModel(), view, "currency", "workcalendar");
        // Both configured calendars end up on the form.
        assertEquals(new TreeSet<>(Arrays.asList(cal1, cal2)), calendars(view.getModel()));
    }

    @Test
    public void leavesFieldsWithoutAMatchAndSetsTheMarket() {
        // a calendar already chosen stays
        BillView chosen = form(cny, "7");
        // A calendar chosen before the call must survive it.
        chosen.getModel().setValue("workcalendar", new Object[]{cal2});
        TradeBusinessHelper.initWorkCalendar(chosen.getModel(), chosen, "currency", "workcalendar");
        assertEquals(Collections.singleton(cal2), calendars(chosen.getModel()));
        // no currency, no trade type, or no default for the pair: nothing is set
        BillView[] unmatched = {form(null, "7"), form(cny, null), form(usd, "7")};
        for (BillView view : unmatched) {
            TradeBusinessHelper.initWorkCalendar(view.getModel(), view, "currency", "workcalendar");
            TradeBusinessHelper.initMarketValue(view.getModel(), view, "market", "currency");
            assertTrue(calendars(view.getModel()).isEmpty());
            assertNull(view.getModel().getValue("market"));
        }
        // the market is set even over a chosen one
        chosen.getModel().setValue("market", save("tbd_market"));
        TradeBusinessHelper.initMarketValue(chosen.getModel(), chosen, "market", "currency");
        // The default market replaces the chosen one.
        assertEquals(market, ((DynamicObject) chosen.getModel().getValue("market")).getLong("id"));
    }
}

/*
 * Saves up-transfer and down-transfer bills once, then checks the sums getTransPayingAmt returns
 * for an account and currency. Up bills carry the account on each entry as subacct, and down bills
 * carry it on the header as accountbank. The expected totals follow from which bill statuses,
 * entry states, pay statuses and currencies each call counts.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseTransPayingTest {

    /**
     * ACCT is the account under test, CNY the counted currency; the bill in currency 8 and the
     * rows on account 12 show what is left out.
     */
    private static final long ACCT = 11L;
    private static final long CNY = 7L;

    /** Saves a transfer bill; each entry is {subacct, state, paystatus, transamt}. */
    private static void bill(String entity, String status, long currency, Long accountbank, Object[]... entries) {
        // Down-bill entries pass a null subacct, which is then left unset; transamt is parsed from
        // a String so the decimal is exact, and each bill is saved by itself.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billstatus", status);
        bill.set("currency", currency);
        if (accountbank != null) {
            bill.set("accountbank", accountbank);
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entrys");
        for (Object[] e : entries) {
            DynamicObject row = rows.addNew();
            if (e[0] != null) {
                row.set("subacct", e[0]);
            }
            row.set("state", e[1]);
            row.set("paystatus", e[2]);
            row.set("transamt", new BigDecimal((String) e[3]));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @BeforeClass
    public static void handIn() {
        bill("fca_transupbill", "D", CNY, null,
                new Object[]{ACCT, "normal", "init", "100.25"},
                new Object[]{ACCT, "normal", "payproc", "50"},
                new Object[]{12L, "normal", "init", "999"},
                new Object[]{ACCT, "cancel", "init", "888"},
                new Object[]{ACCT, "normal", "paid", "777"});
        bill("fca_transupbill", "C", CNY, null, new Object[]{ACCT, "normal", "init", "30"});
        bill("fca_transupbill", "D", 8L, null, new Object[]{ACCT, "normal", "init", "666"});
        bill("fca_transdownbill", "A", CNY, ACCT,
                new Object[]{null, "normal", "beiproc", "20"},
                new Object[]{null, "normal", "noconfirm", "5.5"});
        bill("fca_transdownbill", "B", CNY, ACCT, new Object[]{null, "normal", "init", "40"});
        bill("fca_transdownbill", "D", CNY, 12L, new Object[]{null, "normal", "init", "555"});
    }

    @Test
    public void sumsUpAndDownTransfersStillPaying() {
        // Worked sum: 100.25 + 50 from the up bill in status D, plus 20 + 5.5 from the down bill
        // in status A, gives 175.75; the cancelled and paid entries, account 12, currency 8, and
        // the bills in statuses C and B are left out. compareTo is used because BigDecimal.equals
        // also compares scale.
        assertEquals(0, new BigDecimal("175.75").compareTo(TmcBusinessBaseHelper.getTransPayingAmt(ACCT, CNY, true)));
    }

    @Test
    public void countsSubmittedAndAuditedBillsUnlessPayingAndZeroWithoutBills() {
        // With false, the 30 from the up bill in status C and the 40 from the down bill in status
        // B are added: 175.75 + 30 + 40 = 245.75. An account with no bills gives zero, not null.
        assertEquals(0, new BigDecimal("245.75").compareTo(TmcBusinessBaseHelper.getTransPayingAmt(ACCT, CNY, false)));
        assertEquals(0, BigDecimal.ZERO.compareTo(TmcBusinessBaseHelper.getTransPayingAmt(99L, CNY, false)));
        // Account 12 collects 999 from an up-bill entry and 555 from a down bill in status D, so
        // 1554.
        assertEquals(0, new BigDecimal("1554").compareTo(TmcBusinessBaseHelper.getTransPayingAmt(12L, CNY, true)));
    }
}

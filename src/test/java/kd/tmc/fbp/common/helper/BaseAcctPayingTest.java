/*
 * Saves agent pay bills, pay bills, schedule bills and one transfer bill for account 21 in
 * currency 7, along with rows that differ only in status, currency, account or schedule status.
 * The single test checks that getAcctPayingAmt adds up just the rows it expects to be still on
 * their way out: 134.75 of the 26,634.75 saved.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseAcctPayingTest {

    /**
     * Every counted row uses these two ids; the rows left out change one of them or their status.
     */
    private static final long ACCT = 21L;
    private static final long CNY = 7L;

    /**
     * Pairs are name at even index, value after it; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static void save(String entity, Object... nameValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            bill.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static void payBill(String entity, String status, long acct, long currency, String amount) {
        save(entity, "billstatus", status, "accountbank", acct, "currency", currency, "amount", new BigDecimal(amount));
    }

    @BeforeClass
    public static void handIn() {
        payBill("cas_agentpaybill", "D", ACCT, CNY, "100");
        payBill("cas_agentpaybill", "C", ACCT, CNY, "10");
        // Status E rows, here 9000 and 8000, are left out of the total.
        payBill("cas_agentpaybill", "E", ACCT, CNY, "9000");
        payBill("cas_paybill", "A", ACCT, CNY, "20.5");
        payBill("cas_paybill", "B", ACCT, CNY, "1");
        payBill("cas_paybill", "E", ACCT, CNY, "8000");
        // Currency 8 and account 22 leave these two out.
        payBill("cas_paybill", "D", ACCT, 8L, "7000");
        payBill("cas_paybill", "D", 22L, CNY, "6000");
        save("psd_schedulebill", "acctbank", ACCT, "paycurrency", CNY, "schedulstatus", "yetschedule", "amount", new BigDecimal("3"));
        // Only the yetschedule row (3) counts; the noschedule row of 500 does not.
        save("psd_schedulebill", "acctbank", ACCT, "paycurrency", CNY, "schedulstatus", "noschedule", "amount", new BigDecimal("500"));
        // Currency sits on the header but the account, state and pay status sit on each entrys
        // row; this row's 0.25 is counted.
        DynamicObject up = BusinessDataServiceHelper.newDynamicObject("fca_transupbill");
        up.set("billstatus", "B");
        up.set("currency", CNY);
        DynamicObject row = up.getDynamicObjectCollection("entrys").addNew();
        row.set("subacct", ACCT);
        row.set("state", "normal");
        row.set("paystatus", "init");
        row.set("transamt", new BigDecimal("0.25"));
        SaveServiceHelper.save(new DynamicObject[]{up});
    }

    @Test
    public void sumsEveryAmountOnTheWayOfTheAccount() {
        // agent pay 100 + 10, pay bills 20.5 + 1, schedule 3, transfer 0.25
        assertEquals(0, new BigDecimal("134.75").compareTo(TmcBusinessBaseHelper.getAcctPayingAmt(ACCT, CNY)));
    }
}

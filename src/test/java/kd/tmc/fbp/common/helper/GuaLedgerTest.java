/*
 * Checks how GuaranteeUseHelper keeps the gm_guaranteeuse ledger in step with bills that draw on
 * guarantee contracts. It covers writing ledger rows per contract row of a bill, replacing and
 * deleting them, auditing and cancelling them, and lowering the debt balance for repayments.
 * handIn saves a currency, an org and two banks once. Each test then builds its own contract and a
 * 1000 loan through loan(), which saves the bill and writes its ledger before returning.
 * Assertions read the ledger back by source bill id, ordered by gamount, and read contract status
 * by id.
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

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;

public class GuaLedgerTest {

    /**
     * Saved once in handIn and shared by every test; the helpers below require handIn to have run.
     */
    private static DynamicObject cny;
    private static DynamicObject org;
    private static DynamicObject bank1;
    private static DynamicObject bank2;

    @BeforeClass
    public static void handIn() {
        cny = save("bd_currency", "number", "CNY", "name", "人民币");
        org = save("bos_org", "name", "Org A");
        bank1 = save("bd_finorginfo", "name", "Bank 1");
        bank2 = save("bd_finorginfo", "name", "Bank 2");
    }

    /**
     * Each call saves a new 5000 CNY contract with the given business status, so tests never share
     * contract state.
     */
    private static DynamicObject contract(String bizStatus) {
        return save("gm_guaranteecontract", "currency", cny, "amount", 5000, "bizstatus", bizStatus);
    }

    /** A loan of 1000 with its ledger written: syndicated (banks 600/400) or from bank 1 alone. */
    private static DynamicObject loan(DynamicObject contract, boolean syndicated) {
        DynamicObject loan = bill("cfm_loanbill", "billno", "L1", "org", org, "currency", cny, "drawamount", 1000,
                "textcreditor", "Bank A", "bizdate", d("2024-01-01"), "expiredate", d("2025-01-01"));
        if (syndicated) {
            loan.set("loantype", "sl");
            row(loan, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank1, "e_shareamount", 600);
            row(loan, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank2, "e_shareamount", 400);
            // In the syndicated case each contract row names one bank as creditor: bank 1's row
            // guarantees 300 at 50 percent, and bank 2's row 400 at 100 percent.
            row(loan, "entry_gcontract", "gcontract", contract, "gratio", 50, "gamount", 300, "gexchrate", 1,
                    "gcreditortype", "bank", "gcreditor", id(bank1));
            row(loan, "entry_gcontract", "gcontract", contract, "gratio", 100, "gamount", 400, "gexchrate", 1,
                    "gcreditortype", "bank", "gcreditor", id(bank2));
        } else {
            loan.set("creditortype", "bank");
            loan.set("creditor", id(bank1));
            row(loan, "entry_gcontract", "gcontract", contract, "gratio", 80, "gamount", 800, "gexchrate", 1,
                    "gcreditortype", "bank", "gcreditor", id(bank1));
        }
        SaveServiceHelper.save(new DynamicObject[]{loan});
        // The ledger is written after the save; the test queries look ledger rows up by the saved
        // bill's id.
        GuaranteeUseHelper.saveGuaranteeUse(new DynamicObject[]{loan});
        return loan;
    }

    private static DynamicObjectCollection ledger(DynamicObject loan) {
        // Ordering by gamount puts bank 1's 300 row first and bank 2's 400 row second for a
        // syndicated loan.
        return QueryServiceHelper.query("gm_guaranteeuse", "gsrcbillbizamount,gdebtbalance,billstatus,gcparty,gcurrency,gdebtorg,"
                + "gsrcbilltype", new QFilter("gsrcbillid", "=", id(loan)).toArray(), "gamount");
    }

    private static String status(DynamicObject contract) {
        return QueryServiceHelper.queryOne("gm_guaranteecontract", "bizstatus",
                new QFilter[]{new QFilter("id", "=", contract.getPkValue())}).getString("bizstatus");
    }

    @Test
    public void mapsFieldNamesPerEntity() {
        // bizamount maps to drawamount on loans and bizcparty to receivername on payable bills.
        // The bond has no mapping for bizcparty, and an entity outside the mapping yields null.
        assertEquals("drawamount", GuaranteeUseHelper.getBizPropName("cfm_loanbill", "bizamount"));
        assertEquals("receivername", GuaranteeUseHelper.getBizPropName("cdm_payablebill", "bizcparty"));
        assertNull(GuaranteeUseHelper.getBizPropName("cfm_loanbill_bond", "bizcparty"));
        assertNull(GuaranteeUseHelper.getBizPropName("bd_currency", "bizamount"));
        assertTrue(GuaranteeUseHelper.getMultiCreditorFlag("cfm_contract_apply"));
        assertFalse(GuaranteeUseHelper.getMultiCreditorFlag("gm_letterofguarantee"));
    }

    @Test
    public void writesOneRowPerContractRowWithTheCreditorsShare() {
        DynamicObjectCollection rows = ledger(loan(contract("registed"), true));
        assertEquals(2, rows.size());
        // gsrcbillbizamount holds the creditor's share of the bill (600 for bank 1), not the 1000
        // drawn. gdebtbalance starts at the contract row's gamount of 300.
        eq("600", rows.get(0).get("gsrcbillbizamount"));
        eq("300", rows.get(0).get("gdebtbalance"));
        eq("400", rows.get(1).get("gsrcbillbizamount"));
        // The counterparty is taken from the bill's textcreditor.
        assertEquals("Bank A", rows.get(0).getString("gcparty"));
        assertEquals(id(cny), rows.get(0).getLong("gcurrency"));
        assertEquals(id(org), rows.get(0).getLong("gdebtorg"));
    }

    @Test
    public void rewritingReplacesTheRowsAndSkipsRowsWithoutContract() {
        DynamicObject loan = loan(contract("registed"), true);
        // Clearing gcontract on bank 2's row leaves only bank 1's row on rewrite. The extra
        // argument overrides the source bill type stored on the rows.
        loan.getDynamicObjectCollection("entry_gcontract").get(1).set("gcontract", null);
        GuaranteeUseHelper.saveGuaranteeUse(new DynamicObject[]{loan}, "fl_receiptbill");
        DynamicObjectCollection rows = ledger(loan);
        assertEquals(1, rows.size());
        assertEquals("fl_receiptbill", rows.get(0).getString("gsrcbilltype"));
        // Once no contract rows are left, rewriting removes all of the bill's ledger rows.
        loan.getDynamicObjectCollection("entry_gcontract").clear();
        GuaranteeUseHelper.saveGuaranteeUse(new DynamicObject[]{loan});
        assertEquals(0, ledger(loan).size());
    }

    @Test
    public void deletesTheRowsOfTheBills() {
        DynamicObject loan = loan(contract("registed"), true);
        GuaranteeUseHelper.deleteGuaranteeUse(new DynamicObject[]{loan});
        assertEquals(0, ledger(loan).size());
    }

    @Test
    public void auditingRowsStartsTheContractAndCancellingResetsIt() {
        DynamicObject contract = contract("registed");
        DynamicObject loan = loan(contract, false);
        // Confirming sets billstatus to C and moves a registered contract to doing; cancelling
        // returns the rows to B and the contract to registed.
        GuaranteeUseHelper.confirmGuaranteeUse(Collections.singletonList(id(loan)));
        assertEquals("C", ledger(loan).get(0).getString("billstatus"));
        assertEquals("doing", status(contract));
        GuaranteeUseHelper.cancelGuaranteeUse(new DynamicObject[]{loan});
        assertEquals("B", ledger(loan).get(0).getString("billstatus"));
        assertEquals("registed", status(contract));
    }

    @Test
    public void closedOrChangingContractsKeepTheirStatus() {
        DynamicObject closed = contract("closed");
        DynamicObject changing = contract("changing");
        // Confirmation by bills instead of ids; contracts that are closed or changing must not be
        // moved to doing.
        GuaranteeUseHelper.confirmGuaranteeUse(new DynamicObject[]{loan(closed, false), loan(changing, false)});
        assertEquals("closed", status(closed));
        assertEquals("changing", status(changing));
    }

    @Test
    public void repaymentLowersTheDebtBalanceUntilCancelled() {
        DynamicObject loan = loan(contract("registed"), false);
        // The returned amount is taken at the row's guarantee ratio: 250 × 80% = 200, and 800 −
        // 200 = 600. Return bill 71 is the key that later cancellation uses to restore 800.
        GuaranteeUseHelper.returnGuaranteeUse(id(loan), 71L, "cfm_repaymentbill", new BigDecimal("250"));
        eq("600", ledger(loan).get(0).get("gdebtbalance"));
        GuaranteeUseHelper.cancelReturnGuaranteeUse(71L, "cfm_repaymentbill");
        eq("800", ledger(loan).get(0).get("gdebtbalance"));
    }

    /**
     * Targets bank 1's ledger row only, naming the creditor as its type followed by its id.
     */
    private static void returnOfBank1(DynamicObject loan, long returnBillId, String amount) {
        GuaranteeUseReturnBean ret = new GuaranteeUseReturnBean();
        ret.setBizBillId(id(loan));
        ret.setCreditorId("bank" + id(bank1));
        ret.setReturnBillId(returnBillId);
        ret.setReturnAmount(new BigDecimal(amount));
        GuaranteeUseHelper.returnGuaranteeUse(Collections.singletonList(ret));
    }

    @Test
    public void returnOfOneCreditorIsReplacedOnResubmitAndFloorsAtZero() {
        DynamicObject loan = loan(contract("registed"), true);
        // Bank 1's row starts at 300 with a 50 percent ratio, so returning 100 takes off 50 to
        // give 250. Resubmitting return 72 with 200 replaces the first return: 300 − 100 = 200.
        // Return 73 adds 700, making 900 × 50% = 450 against 300, and the balance stops at 0. Bank
        // 2's row stays at 400.
        returnOfBank1(loan, 72L, "100");
        eq("250", ledger(loan).get(0).get("gdebtbalance"));
        returnOfBank1(loan, 72L, "200");
        eq("200", ledger(loan).get(0).get("gdebtbalance"));
        returnOfBank1(loan, 73L, "700");
        eq("0", ledger(loan).get(0).get("gdebtbalance"));
        eq("400", ledger(loan).get(1).get("gdebtbalance"));
    }
}

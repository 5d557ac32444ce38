/*
 * Checks getBankSyncMap, which turns a bill's creditor data into amounts keyed by creditor type
 * followed by id, e.g. "bank" plus the bank id. It can do this for a whole DynamicObject bill or
 * for one entry row of a BillModel. The fixtures are two banks and one credit limit, saved once.
 * check() compares the whole-bill map, sorted through a TreeMap so its text is stable, and one
 * row's creditor type, id, name and amount joined by slashes.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.DebtData.bill;
import static kd.tmc.fbp.common.helper.DebtData.id;
import static kd.tmc.fbp.common.helper.DebtData.row;
import static kd.tmc.fbp.common.helper.DebtData.save;
import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillModel;

public class GuaSyncTest {

    private static DynamicObject bank1;
    private static DynamicObject bank2;
    private static DynamicObject limit;

    @BeforeClass
    public static void handIn() {
        bank1 = save("bd_finorginfo", "name", "Bank 1");
        bank2 = save("bd_finorginfo", "name", "Bank 2");
        limit = save("cfm_creditlimit", "totalamt", 5000);
    }

    /** The amounts per creditor of the whole bill, and the creditor of one row (of the page model). */
    private static void check(String amounts, DynamicObject bill, int rowIdx, String rowCreditor) {
        String entity = bill.getDataEntityType().getName();
        assertEquals(amounts, new TreeMap<>(GuaranteeUseHelper.getBankSyncMap(entity, bill)).toString());
        Map<String, Object> row = GuaranteeUseHelper.getBankSyncMap(entity, new BillModel(bill), rowIdx);
        assertEquals(rowCreditor, row.get("gcreditortype") + "/" + row.get("gcreditor") + "/" + row.get("gcreditortext")
                + "/" + row.get("gsrcbizamount"));
    }

    @Test
    public void givesTheAmountOfEachBankOfASyndicatedLoan() {
        DynamicObject loan = bill("cfm_loanbill", "drawamount", 1000, "loantype", "sl");
        row(loan, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank1, "e_shareamount", 600);
        row(loan, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank2, "e_shareamount", 400);
        String amounts = "{bank" + id(bank1) + "=600, bank" + id(bank2) + "=400}";
        // Row 1 is bank 2's syndicate row.
        check(amounts, loan, 1, "bank/" + id(bank2) + "/Bank 2/400");
        // The BillModel overload without a row index gives the same whole-bill map.
        assertEquals(amounts, new TreeMap<>(GuaranteeUseHelper.getBankSyncMap("cfm_loanbill", new BillModel(loan))).toString());
    }

    @Test
    public void contractLeavingTheLimitFreeTakesDrawAmountsOfBanksWithALimit() {
        DynamicObject contract = bill("cfm_loancontractbill", "amount", 1000, "creditortype", "bank", "creditor", id(bank2),
                "issyncdraw", true, "synccreditlimit", limit, "syncdrawamount", 700, "loantype", "sl",
                "productfactory", save("cfm_productfactory", "isloancommit", false));
        row(contract, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank1, "e_creditlimit", limit,
                "e_loanamount", 300, "e_shareamount", 500);
        row(contract, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank2, "e_loanamount", 100);
        // With isloancommit false, bank 1 (which holds the limit) counts at its e_loanamount of
        // 300, and bank 2 at 700, the syncdrawamount.
        check("{bank" + id(bank1) + "=300, bank" + id(bank2) + "=700}", contract, 0, "bank/" + id(bank1) + "/Bank 1/300");
        contract.set("productfactory", save("cfm_productfactory", "isloancommit", true));
        // With isloancommit true, bank 1 counts at its e_shareamount of 500 instead, and bank 2
        // drops to 0.
        check("{bank" + id(bank1) + "=500, bank" + id(bank2) + "=0}", contract, 0, "bank/" + id(bank1) + "/Bank 1/500");
    }

    @Test
    public void bondTakesTheInvestorsThatHoldALimit() {
        DynamicObject bond = bill("cfm_loanbill_bond");
        row(bond, "investor_entry", "e_investortype", "investor", "e_investorid", 11L, "e_investorname", "Fund 11",
                "e_investamount", 300, "e_creditlimit", limit);
        row(bond, "investor_entry", "e_investortype", "investor", "e_investorid", 12L, "e_investorname", "Fund 12",
                "e_investamount", 200);
        // Only investor 11 holds a limit, so only it appears in the whole-bill map, yet the row
        // view still gives row 1's investor 12 with 200.
        check("{investor11=300}", bond, 1, "investor/12/Fund 12/200");
    }

    @Test
    public void contractApplyRowGivesItsCreditorLikeTheWholeBill() {
        // A bill with a single header creditor yields that creditor and the header amount, for the
        // whole bill and for row 0 alike.
        check("{bank" + id(bank1) + "=900}", bill("cfm_contract_apply", "amount", 900, "creditortype", "bank",
                "creditor", id(bank1), "textcreditor", "Bank 1"), 0, "bank/" + id(bank1) + "/Bank 1/900");
    }
}

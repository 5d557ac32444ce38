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

    private static String creditor(Map<String, Object> map) {
        return map.get("gcreditortype") + "/" + map.get("gcreditor") + "/" + map.get("gcreditortext") + "/"
                + map.get("gsrcbizamount");
    }

    @Test
    public void givesTheAmountOfEachBankOfASyndicatedLoan() {
        DynamicObject loan = bill("cfm_loanbill", "drawamount", 1000, "loantype", "sl");
        row(loan, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank1, "e_shareamount", 600);
        row(loan, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank2, "e_shareamount", 400);
        String expected = "{bank" + id(bank1) + "=600, bank" + id(bank2) + "=400}";
        assertEquals(expected, new TreeMap<>(GuaranteeUseHelper.getBankSyncMap("cfm_loanbill", loan)).toString());
        BillModel model = new BillModel(loan);
        assertEquals(expected, new TreeMap<>(GuaranteeUseHelper.getBankSyncMap("cfm_loanbill", model)).toString());
        assertEquals("bank/" + id(bank2) + "/Bank 2/400",
                creditor(GuaranteeUseHelper.getBankSyncMap("cfm_loanbill", model, 1)));
    }

    @Test
    public void contractLeavingTheLimitFreeTakesDrawAmountsOfBanksWithALimit() {
        DynamicObject free = save("cfm_productfactory", "isloancommit", false);
        DynamicObject contract = bill("cfm_loancontractbill", "amount", 1000, "creditortype", "bank", "creditor", id(bank2),
                "issyncdraw", true, "synccreditlimit", limit, "productfactory", free, "syncdrawamount", 700, "loantype", "sl");
        row(contract, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank1, "e_creditlimit", limit,
                "e_loanamount", 300, "e_shareamount", 500);
        row(contract, "banksyndicate_entry", "e_bankrole", "bank", "e_bank", bank2, "e_loanamount", 100,
                "e_shareamount", 200);
        assertEquals("{bank" + id(bank1) + "=300, bank" + id(bank2) + "=700}",
                new TreeMap<>(GuaranteeUseHelper.getBankSyncMap("cfm_loancontractbill", contract)).toString());
        contract.set("productfactory", save("cfm_productfactory", "isloancommit", true));
        assertEquals("bank/" + id(bank1) + "/Bank 1/500",
                creditor(GuaranteeUseHelper.getBankSyncMap("cfm_loancontractbill", new BillModel(contract), 0)));
    }

    @Test
    public void bondTakesTheInvestorsThatHoldALimit() {
        DynamicObject bond = bill("cfm_loanbill_bond");
        row(bond, "investor_entry", "e_investortype", "investor", "e_investorid", 11L, "e_investorname", "Fund 11",
                "e_investamount", 300, "e_creditlimit", limit);
        row(bond, "investor_entry", "e_investortype", "investor", "e_investorid", 12L, "e_investorname", "Fund 12",
                "e_investamount", 200);
        assertEquals("{investor11=300}", GuaranteeUseHelper.getBankSyncMap("cfm_loanbill_bond", bond).toString());
        assertEquals("investor/12/Fund 12/200",
                creditor(GuaranteeUseHelper.getBankSyncMap("cfm_loanbill_bond", new BillModel(bond), 1)));
    }

    @Test
    public void contractApplyRowGivesItsCreditorLikeTheWholeBill() {
        DynamicObject apply = bill("cfm_contract_apply", "amount", 900, "creditortype", "bank", "creditor", id(bank1),
                "textcreditor", "Bank 1");
        assertEquals("{bank" + id(bank1) + "=900}", GuaranteeUseHelper.getBankSyncMap("cfm_contract_apply", apply).toString());
        assertEquals("bank/" + id(bank1) + "/Bank 1/900",
                creditor(GuaranteeUseHelper.getBankSyncMap("cfm_contract_apply", new BillModel(apply), 0)));
    }
}

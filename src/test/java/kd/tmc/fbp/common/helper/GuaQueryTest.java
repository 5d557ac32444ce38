/*
 * Reads from a guarantee ledger built once in handIn. The ledger hangs on one 8000 contract that
 * guarantees org1 up to 5000 and org2 up to 2500. Its rows come from loans, from payable drafts in
 * different states and from credit limits, all written through saveGuaranteeUse(List). Only the
 * source ids collected before the framework row are confirmed, so the last three rows stay
 * unaudited. The tests then check the available duty amount per org, the ledger rows a credit
 * limit resolves to, and how a bill's entry_gcontract rows are filled and copied from the ledger.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.DebtData.bill;
import static kd.tmc.fbp.common.helper.DebtData.eq;
import static kd.tmc.fbp.common.helper.DebtData.id;
import static kd.tmc.fbp.common.helper.DebtData.row;
import static kd.tmc.fbp.common.helper.DebtData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;

public class GuaQueryTest {

    /**
     * Source bill id of a framework: the credit limit withFramework points to it, and one ledger
     * row uses it.
     */
    private static final long FRAMEWORK = 77L;
    private static DynamicObject cny;
    private static DynamicObject org1;
    private static DynamicObject org2;
    private static DynamicObject contract;
    private static long withFramework;
    private static long ownRows;
    /**
     * Beans gathered by use() in call order; filled only in handIn.
     */
    private static final List<GuaranteeUseBean> BEANS = new ArrayList<>();

    /**
     * Every row goes against the one contract and org1; the exchange rate multiplies the amount
     * when the duty used is counted.
     */
    private static void use(long srcId, String srcType, int ratio, int amount, int exchRate) {
        GuaranteeUseBean bean = new GuaranteeUseBean();
        bean.setgContractId(id(contract));
        bean.setSrcBillId(srcId);
        bean.setSrcBillType(srcType);
        bean.setDebtOrgId(id(org1));
        bean.setgRatio(new BigDecimal(ratio));
        bean.setgAmount(new BigDecimal(amount));
        bean.setExchrate(new BigDecimal(exchRate));
        bean.setComment("row " + srcId);
        BEANS.add(bean);
    }

    /**
     * Saves a payable draft in the given status and returns its id as a source bill id.
     */
    private static long draft(String status) {
        return id(save("cdm_payablebill", "draftbillstatus", status));
    }

    @BeforeClass
    public static void handIn() {
        cny = save("bd_currency", "number", "CNY", "name", "人民币");
        org1 = save("bos_org", "name", "Org 1");
        DynamicObject variety = save("gm_guaranteevarieties", "name", "credit", "creditguarantee", true);
        contract = bill("gm_guaranteecontract", "currency", cny, "amount", 8000, "guaranteevarieties", variety);
        row(contract, "entry_guaranteedorg", "b_guaranteedorg", org1, "b_gamount", 5000);
        org2 = save("bos_org", "name", "Org 2");
        row(contract, "entry_guaranteedorg", "b_guaranteedorg", org2, "b_gamount", 2500);
        save(contract);
        // ownRows gets ledger rows of its own, while withFramework gets none and names FRAMEWORK
        // instead.
        ownRows = id(save("cfm_creditlimit", "totalamt", 1));
        withFramework = id(save("cfm_creditlimit", "framework", FRAMEWORK));
        use(101L, "cfm_loanbill", 100, 1000, 1);
        use(draft("payoffed"), "cdm_payablebill", 100, 700, 1);
        use(draft("splited"), "cdm_payablebill", 100, 900, 1);
        use(draft("registered"), "cdm_payablebill", 100, 500, 2);
        use(ownRows, "cfm_creditlimit", 100, 2000, 1);
        // The ids copied here are the ones confirmed at the end; rows added after this line remain
        // unaudited.
        List<Long> audited = new ArrayList<>();
        BEANS.forEach(b -> audited.add(b.getSrcBillId()));
        use(FRAMEWORK, "creditm_limit_framework", 100, 600, 1);
        use(106L, "cfm_loanbill", 100, 400, 1);
        // Two zero-amount rows for bill 201, at ratio 50 and ratio 0, which later show as settled
        // and relieved.
        use(201L, "cfm_loanbill", 50, 0, 1);
        use(201L, "cfm_loanbill", 0, 0, 1);
        GuaranteeUseHelper.saveGuaranteeUse(BEANS);
        GuaranteeUseHelper.confirmGuaranteeUse(audited);
    }

    @Test
    public void availableAmountLeavesOutSettledDraftsAndCreditLimitRows() {
        // 5000 - loan 1000 - paid-off draft 0 - split draft (dropped) - draft 500 x 2; limit and unaudited rows not counted
        eq("3000", GuaranteeUseHelper.getGContractAvailableDutyAmt(id(contract), id(org1)));
        // org2 has no ledger rows, so its whole 2500 is available.
        eq("2500", GuaranteeUseHelper.getGContractAvailableDutyAmt(id(contract), id(org2)));
    }

    @Test
    public void creditLimitTakesItsOwnRowsOrThoseOfItsFramework() {
        // ownRows resolves to its own 2000 row, and withFramework to the 600 row of its framework.
        DynamicObjectCollection rows = GuaranteeUseHelper.getGuaranteeUseBills(new HashSet<>(Arrays.asList(ownRows, withFramework)));
        Map<Long, BigDecimal> amounts = new TreeMap<>();
        // stripTrailingZeros makes the text independent of stored scale, giving 2E+3 and 6E+2; the
        // TreeMap orders by id.
        rows.forEach(r -> amounts.put(r.getLong("gsrcbillid"), r.getBigDecimal("gamount").stripTrailingZeros()));
        assertEquals("{" + ownRows + "=2E+3, " + withFramework + "=6E+2}", amounts.toString());
        // A new limit with no rows and no framework yields an empty collection.
        assertTrue(GuaranteeUseHelper.getGuaranteeUseBills(id(save("cfm_creditlimit", "totalamt", 1))).isEmpty());
    }

    @Test
    public void fillsTheContractRowsOfABillWithTheirStatus() {
        // Only id 201 is set; genContractUseInfo fills entry_gcontract from that bill's ledger
        // rows, adding status and contract data.
        DynamicObject bill = bill("cfm_loanbill", "id", 201L);
        GuaranteeUseHelper.genContractUseInfo(bill);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry_gcontract");
        assertEquals(2, rows.size());
        // The 50 percent zero-amount row comes out as settled and the 0 percent row as relieved.
        assertEquals("settled", rows.get(0).getString("gstatus"));
        assertEquals("relieved", rows.get(1).getString("gstatus"));
        eq("8000", rows.get(0).get("gcontractamount"));
        assertEquals("人民币", rows.get(0).getDynamicObject("gcontractcurrency").getString("name"));
        assertTrue(rows.get(0).getBoolean("gcreditguarantee"));
        // Bill 101 was audited with 1000 still guaranteed, so its row is guaranteeing.
        bill = bill("cfm_loanbill", "id", 101L);
        GuaranteeUseHelper.genContractUseInfo(bill);
        assertEquals("guaranteeing", bill.getDynamicObjectCollection("entry_gcontract").get(0).getString("gstatus"));
    }

    @Test
    public void copiesContractRowsFromTheLedgerOrAnotherBill() {
        DynamicObject bill = bill("cfm_loanbill");
        // The rows come from bill 101's ledger entries and are then copied into target, comment
        // included.
        GuaranteeUseHelper.setGContractInfo(bill, 101L);
        DynamicObject target = bill("cfm_loanbill");
        GuaranteeUseHelper.copyGContractInfo(target, bill);
        DynamicObject copied = target.getDynamicObjectCollection("entry_gcontract").get(0);
        assertEquals(id(contract), copied.getLong("gcontract.id"));
        eq("1000", copied.get("gamount"));
        assertEquals("row 101", copied.getString("gcomment"));
        assertTrue(bill.getDynamicObjectCollection("entry_gcontract").get(0).getBoolean("gcreditguarantee"));
    }
}

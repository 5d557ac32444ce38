/*
 * Builds loans, bonds, syndicated loans and lease contracts in a fresh CashData world and checks
 * FinanceCostCommonHelper's cost view per period, its bill filters and its split of syndicated
 * loans by bank share. Each test calls world with its own tag first, because loan, plan, filter
 * and view all read the org, currency and product it sets. loan saves an audited bill spanning
 * 2024, plan adds an interest-plan row for it, and view runs getAllViewData at 2024-06-15 over the
 * given periods. CashData.table then flattens the rows into one sorted string, which is compared
 * with the expected text.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.CashData.d;
import static kd.tmc.fbp.common.helper.CashData.entry;
import static kd.tmc.fbp.common.helper.CashData.put;
import static kd.tmc.fbp.common.helper.CashData.save;
import static kd.tmc.fbp.common.helper.CashData.table;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;

/** CASH5-CASH7: financing cost per period of loans, bonds and leases, its filters and the syndicated-loan split. */
public class CashFinCostTest {

    /**
     * Start and end of the 2024 reporting year: loans and plans start on the first, and the
     * filters cover both dates.
     */
    private static final String[] YEAR = {"2024-01-01", "2024-12-31"};
    private CashData w;
    /**
     * Financing product that is not an equity tool, so loans using it pass the filters; loan j
     * swaps in an equity one.
     */
    private long product;
    private List<Long> orgs;

    private void world(String tag) {
        w = new CashData(tag);
        orgs = Collections.singletonList(w.org);
        product = put("cfm_financingvarieties", "equitytool", false);
    }

    /**
     * Pairs in more are set after the defaults, so a repeated field such as billstatus, currency
     * or startintdate overrides them.
     */
    private DynamicObject loan(String no, String type, String creditorType, long creditor, Object... more) {
        return save("cfm_loanbill", "billno", no, "billstatus", "C", "org", w.org, "currency", w.cny, "loantype", type,
                "creditortype", creditorType, "creditor", creditor, "drawamount", 1000, "finproduct", product,
                "startintdate", YEAR[0], "expiredate", YEAR[1], more);
    }

    /**
     * Interest-plan row from 2024-01-01 to the given end date; rate is a percentage, so 3.65
     * yields 36.5 on 1000.
     */
    private void plan(DynamicObject loan, int principle, double rate, String to) {
        save("tda_loanbillintinfo", "loanbillid", loan.getPkValue(), "intstartdate", YEAR[0], "intenddate", to,
                "intprinciple", principle, "intrate", rate);
    }

    /**
     * company and settle are the two flags of getQFilter; filterByStatusPeriodEquityAndLoanKind
     * shows which loan kinds each flag adds.
     */
    private QFilter filter(boolean company, boolean settle) {
        return FinanceCostCommonHelper.getQFilter(orgs, d(YEAR[0]), d(YEAR[1]), company, settle);
    }

    /** The cost view at 2024-06-15 over periods given as from, to, custom type. */
    private DataSet view(QFilter lease, Long orgView, String... periods) {
        // Each period takes three strings: start date, end date and the custom type label that
        // comes back in the customtype column.
        List<Object[]> list = new ArrayList<>();
        for (int i = 0; i < periods.length; i += 3) {
            list.add(new Object[]{d(periods[i]), d(periods[i + 1]), periods[i + 2]});
        }
        return FinanceCostCommonHelper.getAllViewData(
                new FinCostRequest("fc", d("2024-06-15"), w.cny, orgView, list, filter(true, true), lease));
    }

    @Test
    public void averageBalanceAndInterestPerPeriod() {
        world("C");
        plan(loan("L1", "loan", "bank", w.bank), 1000, 3.65, "2024-06-30");
        // M1 covers all 31 days at 1000, so dayweight is 1 and interest is 1000 × 3.65% = 36.5. M2
        // runs 06-01 to 07-31 (61 days) but the plan ends 06-30, giving daynum 30, dayweight 30/61
        // = 0.4918, avgbalance 491.80 and interest 491.80 × 3.65% = 17.95. datetype is 0 for the
        // period ending before 06-15 and 1 for the period containing it.
        assertEquals("M1 0 01-01 01-31 31 1 1000 36.5 0 国有银行; "
                + "M2 0 06-01 06-30 30 0.4918032787 491.8032787 17.95081967255 1 国有银行",
                table(view(null, null, YEAR[0], "2024-01-31", "M1", "2024-06-01", "2024-07-31", "M2"), "customtype",
                        "financetype", "begindate", "enddate", "daynum", "dayweight", "avgbalance", "interest",
                        "datetype", "bankcatename"));
    }

    @Test
    public void interestFromBillsOnceClearedRenewalsAndInnerCreditors() {
        world("I");
        // L2 is cleared on 03-01, so its principal and rate are expected from its interest bills
        // rather than from its plan.
        DynamicObject cleared = loan("L2", "loan", "bank", w.bank, "drawtype", "closeout", "cleardate", "2024-03-01",
                "endinstdate", "2024-03-01");
        // Two interest bills with identical rows, in statuses C and A; L2 still shows a single
        // row, so the A bill adds nothing.
        for (String status : new String[]{"C", "A"}) {
            entry(save("cfm_interestbill", "billstatus", status, "sourcebillid", cleared.getPkValue()), "entrys",
                    "inststartdate", YEAR[0], "instenddate", "2024-02-29", "instprincipalamt", 500, "rate", 4);
        }
        // Plan row of 999 at 9% that must not show up for the cleared loan.
        plan(cleared, 999, 9, "2024-02-29");
        DynamicObject late = loan("L3", "loan", "bank", w.bank, "cleardate", "2024-05-01", "endinstdate", "2024-03-01");
        plan(late, 300, 5, "2024-04-30");
        // Renewals given as business date and new expiry. The expected L3 expiry 06-30, with term
        // 1y5m29d and a residual 1y15d from 06-15, matches 2025-06-30. The renewal dated 06-16
        // falls after the view date.
        String[] extensions = {"2024-05-01", "2025-06-30", "2024-05-02", "2025-03-31", "2024-06-16", "2026-12-31"};
        for (int i = 0; i < extensions.length; i += 2) {
            entry(save("cfm_contractextendbill", "bizdate", extensions[i]), "loanbilllist", "drawbillid",
                    late.getPkValue(), "lrenewalexpiredate", extensions[i + 1]);
        }
        long inner = put("bos_org", "number", "IN");
        plan(loan("L4", "entrust", "innerunit", inner), 200, 2, "2024-06-30");
        long partnerOrg = put("bos_org", "number", "PO");
        plan(loan("L5", "loan", "custom", put("bd_bizpartner", "internal_company", partnerOrg)), 100, 2, "2024-06-30");
        plan(loan("L6", "bond", "custom", put("bd_bizpartner", "name", "外部")), 100, 2, "2024-06-30");
        // Zero-rate loan that is expected to produce no row.
        plan(loan("L7", "loan", "bank", w.bank), 100, 0, "2024-06-30");
        String table = table(view(null, null, YEAR[0], "2024-06-30", "H1"), "billno", "inttype", "principle",
                "intrate", "daynum", "expiredate", "term", "residueterm", "financetype", "creditorinnerorg");
        // Org ids differ on each run, so they are replaced with ORG, IN and PO before comparing.
        // L2 gets daynum 60 (01-01 to 02-29 in a leap year) and inttype 0, while the plan-based L3
        // gets 121 days to 04-30. financetype reads 0 for bank loans, 1 for the bond, 2 for the
        // entrusted loan to an inner unit and 3 for the loan from a partner tied to an internal
        // company.
        assertEquals("L2 0 500 4 60 12-31 11m30d 6m16d 0 ORG; L3 1 300 5 121 06-30 1y5m29d 1y15d 0 ORG; "
                + "L4 1 200 2 182 12-31 11m30d 6m16d 2 IN; L5 1 100 2 182 12-31 11m30d 6m16d 3 PO; "
                + "L6 1 100 2 182 12-31 11m30d 6m16d 1 0",
                table.replace(w.org + "", "ORG").replace(inner + "", "IN").replace(partnerOrg + "", "PO"));
    }

    @Test
    public void leasePrincipalFromTheRentPlanAndConversion() {
        world("L");
        // FL1 in USD, with its 1200 repaid through two rent-plan entries that are added out of
        // date order.
        DynamicObject lease = save("fl_leasecontractbill", "billno", "FL1", "billstatus", "C", "contractstatus", "C",
                "loantype", "finlease", "org", w.org, "currency", w.usd, "amount", 1200, "startdate", YEAR[0],
                "enddate", "2024-06-30", "creditor", w.bank);
        entry(lease, "entry_rentplan", "paydate", "2024-06-30", "startrevdate", "2024-04-01",
                "endrevdate", "2024-06-30", "principal", 600, "intamt", 9);
        entry(lease, "entry_rentplan", "paydate", "2024-03-31", "startrevdate", YEAR[0],
                "endrevdate", "2024-03-31", "principal", 600, "intamt", 18.2);
        // FL2 has contract status B and FL3 has no rent plan; neither appears in the result.
        save("fl_leasecontractbill", "billno", "FL2", "billstatus", "C", "contractstatus", "B", "loantype", "finlease",
                "org", w.org, "startdate", YEAR[0], "enddate", "2024-06-30");
        // a lease without rent plan entries
        save("fl_leasecontractbill", "billno", "FL3", "billstatus", "C", "contractstatus", "C", "loantype", "finlease",
                "org", w.org, "currency", w.usd, "amount", 100, "startdate", YEAR[0], "enddate", "2024-06-30", "creditor", w.bank);
        // USD loan, so the conversion at 7 can be checked beside the lease.
        plan(loan("L1", "loan", "bank", w.bank, "currency", w.usd), 100, 2, "2024-06-30");
        QFilter leaseFilter = FinanceCostCommonHelper.getLeaseQFilter(orgs, d(YEAR[0]), d(YEAR[1]));
        // Passing w.view converts to CNY: FL1's 1200 USD gives 8400, and after the 03-31 payment
        // its 600 gives 4200. Rates match interest over principal on a 360-day base over 91 days:
        // 18.2/1200 × 360/91 = 6% and 9/600 × 360/91 = 5.93%. L1's 100 USD becomes 700, and its
        // draw amount of 1000 becomes 7000.
        assertEquals("FL1 01-01 3 8400 1200 6 8400 1200; FL1 04-01 3 4200 600 5.93 8400 1200; "
                + "L1 01-01 0 700 100 2 7000 1000", table(view(leaseFilter, w.view, YEAR[0], "2024-06-30", "H1"),
                "billno", "inststartdate", "financetype", "principle", "srcprinciple", "intrate", "drawamount",
                "srcdrawamount"));
    }

    @Test
    public void filterByStatusPeriodEquityAndLoanKind() {
        world("Q");
        // Ten loans a to j. f is saved with status A, g was cleared before the year, i starts
        // after it and j uses an equity product; none of these four appears under any flag pair.
        loan("a", "loan", "bank", w.bank);
        loan("b", "sl", "settlecenter", 0);
        loan("c", "bond", "custom", 0);
        loan("d", "entrust", "innerunit", 0);
        loan("e", "ec", "innerunit", 0);
        loan("f", "loan", "bank", w.bank, "billstatus", "A");
        loan("g", "loan", "bank", w.bank, "cleardate", "2023-12-31");
        loan("h", "loan", "bank", w.bank, "cleardate", "2024-01-02");
        loan("i", "loan", "bank", w.bank, "startintdate", "2025-01-01");
        loan("j", "loan", "bank", w.bank, "finproduct", put("cfm_financingvarieties", "equitytool", true));
        // Expected billnos for each (company, settle) pair. With both flags off only a, c and h
        // remain; company adds the inner-unit loans d and e; settle adds the settle-center
        // syndicated loan b.
        String[] expected = {"a; c; h", "a; b; c; d; e; h", "a; c; d; e; h"};
        boolean[][] flags = {{false, false}, {true, true}, {true, false}};
        for (int i = 0; i < flags.length; i++) {
            assertEquals(expected[i], table(FinanceCostCommonHelper.getFinanceCostDataSet("q",
                    filter(flags[i][0], flags[i][1]), "billno"), "billno"));
        }
    }

    @Test
    public void syndicatedBankLoanSplitByShares() {
        world("S");
        long cate2 = put("bd_bankcgsetting", "name", "股份制");
        // USD syndicated loan of 1000, shared 600/400 between two banks of different categories.
        DynamicObject sl = loan("S1", "sl", "bank", w.bank, "currency", w.usd);
        entry(sl, "banksyndicate_entry", "e_bank", w.bank, "e_shareamount", 600);
        entry(sl, "banksyndicate_entry", "e_bank", put("bd_finorginfo", "name", "招行", "bank_cate", cate2),
                "e_shareamount", 400);
        plan(sl, 1000, 3.65, "2024-06-30");
        plan(loan("S2", "loan", "bank", w.bank), 500, 3.65, "2024-06-30");
        // A bond from a customer, which is expected to give no row.
        plan(loan("S3", "bond", "custom", 0), 500, 3.65, "2024-06-30");
        QFilter slFilter = FinanceCostCommonHelper.getSlQFilter(orgs, d(YEAR[0]), d(YEAR[1]));
        // M1 covers all of January, so each share is its own average balance and interest is share
        // × 3.65%: 600 gives 21.9 and 400 gives 14.6. S2 is a plain loan without syndicate
        // entries, so it keeps one row with no text creditor.
        assertEquals("S1 工行 国有银行 600 600 600 21.9; S1 招行 股份制 400 400 400 14.6; S2 - 国有银行 500 1000 500 18.25",
                table(FinanceCostCommonHelper.splitBankcateData(slFilter,
                        view(null, null, YEAR[0], "2024-01-31", "M1")), "billno", "textcreditor", "bankcatename",
                        "principle", "drawamount", "avgbalance", "interest"));
        // in the report currency each bank keeps its share of the converted amounts (USD at 7)
        assertEquals("S1 工行 4200 4200 4200 153.3; S1 招行 2800 2800 2800 102.2; S2 - 500 1000 500 18.25",
                table(FinanceCostCommonHelper.splitBankcateData(slFilter,
                        view(null, w.view, YEAR[0], "2024-01-31", "M1")), "billno", "textcreditor",
                        "principle", "drawamount", "avgbalance", "interest"));
    }
}

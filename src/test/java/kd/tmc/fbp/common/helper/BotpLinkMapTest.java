/*
 * Checks the bulk link-lookup helpers of TmcBotpHelper on one set of links rebuilt before each
 * test. Loan 1 is linked by saveRelation to repayments 1 and 2, loan 2 is pushed into repayment 3,
 * and loan 3 has no link. The tests ask for message, id, bill-number and bill-array lookups keyed
 * by source id. They compare the confirmed links that saveRelation writes with the dirt link the
 * push leaves; ids() and keys() only build the sets that the assertions and entity arguments need.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** BOTP2: link maps of several bills at once; links written by saveRelation are confirmed, a push's link is dirt. */
public class BotpLinkMapTest {

    private static final String LOAN = "cfm_loanbill";
    private static final String REPAY = "cfm_repaymentbill";
    private long loan1;
    private long loan2;
    private long loan3;
    private long repay1;
    private long repay2;
    private long repay3;

    @Before
    public void links() {
        loan1 = BaseData.save(LOAN, "billno", "LB-1", "billstatus", "C");
        loan2 = BaseData.save(LOAN, "billno", "LB-2", "billstatus", "C");
        loan3 = BaseData.save(LOAN, "billno", "LB-3", "billstatus", "C");
        repay1 = BaseData.save(REPAY, "billno", "RB-1");
        repay2 = BaseData.save(REPAY, "billno", "RB-2");
        TmcBotpHelper.saveRelation(LOAN, loan1, REPAY, repay1);
        TmcBotpHelper.saveRelation(LOAN, loan1, REPAY, repay2);
        // The pushed bill is given a number and saved so that it has a key and its billno can be
        // matched later.
        DynamicObject pushed = TmcBotpHelper.push(BusinessDataServiceHelper.loadSingle(loan2, LOAN), REPAY)[0];
        pushed.set("billno", "RB-3");
        SaveServiceHelper.save(new DynamicObject[]{pushed});
        repay3 = (Long) pushed.getPkValue();
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static Set<String> keys(String key) {
        return Collections.singleton(key);
    }

    @Test
    public void downstreamBillMessages() {
        // Loan 3 has no downstream bill, so it is absent from the map rather than mapped to an
        // empty message.
        Map<Long, String> msgs = TmcBotpHelper.getTargetBillMsgMap(LOAN, Arrays.asList(loan1, loan3), null, null, null);

        assertEquals(Collections.singletonMap(loan1, "存在下游单据：还款单[RB-1,RB-2]。"), msgs);
    }

    @Test
    public void idMapsByEntityFilterAndDirt() {
        // With REPAY in the fourth slot, loan 1 maps to its two repayments, loan 2 to the pushed
        // one and loan 3 to an empty map; with REPAY in the third slot, or LOAN in the fourth,
        // loan 1 comes back empty.
        Map<Long, Map<String, Set<Long>>> down = TmcBotpHelper.getTargetBillIdMap(LOAN, Arrays.asList(loan1, loan2, loan3), null, keys(REPAY));
        assertEquals(Collections.singletonMap(REPAY, ids(repay1, repay2)), down.get(loan1));
        assertEquals(Collections.singletonMap(REPAY, ids(repay3)), down.get(loan2));
        assertEquals(Collections.emptyMap(), down.get(loan3));
        assertEquals(Collections.emptyMap(), TmcBotpHelper.getTargetBillIdMap(LOAN, Arrays.asList(loan1), keys(REPAY), null).get(loan1));
        assertEquals(Collections.emptyMap(), TmcBotpHelper.getTargetBillIdMap(LOAN, Arrays.asList(loan1), null, keys(LOAN)).get(loan1));

        // Only the pushed link counts as dirt, looking down or up: loan 1's and repayment 1's
        // saveRelation links do not show.
        Map<Long, Map<String, Set<Long>>> dirt = TmcBotpHelper.getDirtTargetBillIdMap(LOAN, Arrays.asList(loan1, loan2), null, null);
        assertEquals(Collections.emptyMap(), dirt.get(loan1));
        assertEquals(Collections.singletonMap(REPAY, ids(repay3)), dirt.get(loan2));
        Map<Long, Map<String, Set<Long>>> dirtUp = TmcBotpHelper.getDirtSourceBillIdMap(REPAY, Arrays.asList(repay1, repay3), null, null);
        assertEquals(Collections.emptyMap(), dirtUp.get(repay1));
        assertEquals(Collections.singletonMap(LOAN, ids(loan2)), dirtUp.get(repay3));

        // A per-entity filter drops RB-1, so loan 1 keeps only RB-2 and loan 3, which has no
        // targets, drops out of the map.
        Map<String, QFilter> filters = Collections.singletonMap(REPAY, new QFilter("billno", "!=", "RB-1"));
        assertEquals(Collections.singletonMap(loan1, Collections.singletonMap(REPAY, Arrays.asList("RB-2"))),
                TmcBotpHelper.getTargetBillNoMap(LOAN, Arrays.asList(loan1, loan3), null, null, filters));
    }

    @Test
    public void filteredLookupsLeaveTheCallersFilter() {
        QFilter notFirst = new QFilter("billno", "!=", "RB-1");

        // The same filter object serves both lookups; the second still finds RB-3, which shows
        // that the first call did not narrow the caller's filter.
        DynamicObject[] ofLoan1 = TmcBotpHelper.getTargetBills(LOAN, loan1, REPAY, notFirst);
        DynamicObject[] ofLoan2 = TmcBotpHelper.getTargetBills(LOAN, loan2, REPAY, notFirst);

        assertEquals(1, ofLoan1.length);
        assertEquals("RB-2", ofLoan1[0].getString("billno"));
        assertEquals(1, ofLoan2.length);
        assertEquals("RB-3", ofLoan2[0].getString("billno"));
    }
}

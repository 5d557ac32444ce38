/*
 * Adding bill ids 100 and then 101 under credit type 5 builds up the returned bizBaseIds list, and
 * deleting 100 leaves only 101, so each call sees the state the previous one left.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrdVarietyTest {

    @Test
    public void addsAndDeletesTheBillsOfACreditType() {
        CreditLimitServiceHelper.addCreditVariety(5L, 100L, "cfm_loanbill");
        assertEquals("[100, 101]", CreditLimitServiceHelper.addCreditVariety(5L, 101L, "cfm_loanbill").get("bizBaseIds").toString());
        assertEquals("[101]", CreditLimitServiceHelper.deleteCreditVariety(5L, 100L, "cfm_loanbill").get("bizBaseIds").toString());
    }
}

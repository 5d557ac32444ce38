/*
 * Builds five fund orgs once: s1 and s2 behind the started clearing-house centres f1 and f2, one
 * org behind the stopped centre JS03, bankOrg behind a bank-type fin org, and the companies c1 and
 * c2 whose inner accounts sit at f1 and f2. User 7 is granted s1 and c2 for ifm_transbill P, user
 * 8 holds a null-org grant, and the request user is 7 unless a test switches it. Results are
 * compared as id sets, so order does not matter.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** BASE15: settlement centres (clearing-house financial orgs, started in ifm_settcentersetting) of permitted orgs. */
public class BaseSettleCenterTest {

    /**
     * s1 and s2 are the orgs of centres f1 and f2, bankOrg backs the bank fin org, and c1 and c2
     * are the companies of inner accounts at f1 and f2.
     */
    private static long s1, s2, bankOrg, c1, c2, f1, f2;

    private static long fundOrg(long view) {
        long org = save("bos_org", "enable", true, "fisbankroll", true);
        save("bos_org_structure", "view", view, "org", org);
        return org;
    }

    /**
     * Each fin org is a leaf of the given type tied to one org, and gets an ifm_settcentersetting
     * row carrying its usestatus.
     */
    private static long finOrg(String number, long type, long org, String usestatus) {
        long finorg = save("bd_finorginfo", "number", number, "finorgtype", type, "org", org, "is_leaf", true);
        save("ifm_settcentersetting", "settlecenter", finorg, "usestatus", usestatus);
        return finorg;
    }

    @BeforeClass
    public static void handIn() {
        long view = save("bos_org_viewschema", "number", "08", "treetype", "08", "isdefault", true);
        s1 = fundOrg(view);
        s2 = fundOrg(view);
        bankOrg = fundOrg(view);
        c1 = fundOrg(view);
        c2 = fundOrg(view);
        long clearing = save("bd_finorgtype", "type", "clearinghouse");
        f1 = finOrg("JS01", clearing, s1, "started");
        f2 = finOrg("JS02", clearing, s2, "started");
        finOrg("JS03", clearing, fundOrg(view), "stopped");
        finOrg("YH01", save("bd_finorgtype", "type", "bank"), bankOrg, "none");
        save("ifm_inneracct", "finorg", f1, "company", c1);
        save("ifm_inneracct", "finorg", f2, "company", c2);
        // c2 is only the company of an inner account at f2, not a centre's org, so user 7's
        // permitted centres come from s1 alone.
        PermissionServiceHelper.grant(7L, s1, null, "ifm_transbill", "P");
        PermissionServiceHelper.grant(7L, c2, null, "ifm_transbill", "P");
        PermissionServiceHelper.grant(8L, null, null, null, null);
        RequestContext.get().setUserId("7");
    }

    private static Set<Long> ids(Collection<DynamicObject> objects) {
        return objects.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void centresOfThePermittedOrgs() {
        // The result is f1 alone: the grant on c2 does not bring in f2.
        assertEquals(set(f1), SettleCenterHelper.getAuthorizedBankCenter(null, "ifm_transbill", "P"));
    }

    @Test
    public void whichOrgsAreCentres() {
        assertTrue(SettleCenterHelper.isSettleCenter(s1));
        // bankOrg's fin org is of type bank, so it is no centre.
        assertFalse(SettleCenterHelper.isSettleCenter(bankOrg));
        RequestContext.get().setOrgId(s2);
        assertEquals("JS02", SettleCenterHelper.getCurrentSettleCenterBank().getString("number"));
        RequestContext.get().setOrgId(c1);
        // With the current org s2 the centre JS02 is found; c1 owns no centre and yields null.
        assertNull(SettleCenterHelper.getCurrentSettleCenterBank());
        // Of s2 and bankOrg, only s2 backs a centre, so f2 is returned.
        assertEquals(set(f2), SettleCenterHelper.getAuthorizedSettleCenterIds(Arrays.asList(s2, bankOrg)));
    }

    @Test
    public void onlyStartedCentresOfPermittedOrgs() {
        assertEquals(set(f1), ids(SettleCenterHelper.getAuthorizedSettleCenters(null, "ifm_transbill", "P")));
        assertEquals(set(f1), SettleCenterHelper.hasPermissionSettleCenter(null, "ifm_transbill", "P"));
        RequestContext.get().setUserId("8");
        // User 8 may use every org, yet only f1 and f2 come back, because JS03 is stopped.
        assertEquals(set(f1, f2), ids(SettleCenterHelper.getAuthorizedSettleCenters(null, "ifm_transbill", "P")));
        assertEquals(set(f1, f2), SettleCenterHelper.hasPermissionSettleCenter(null, "ifm_transbill", "P"));
        // Switches back to user 7, whom the other tests expect.
        RequestContext.get().setUserId("7");
    }

    @Test
    public void orgsOfInnerAccountsAtPermittedCentresAndTheCentresOrgs() {
        // Expects c1, the company of the inner account at f1, plus s1, f1's own org; c2 is missing
        // because f2 is not permitted for user 7.
        assertEquals(set(c1, s1), ids(SettleCenterHelper.getAuthorizedSubAcctOrg(null, "ifm_transbill", "P", "ifm_inneracct")));
    }
}

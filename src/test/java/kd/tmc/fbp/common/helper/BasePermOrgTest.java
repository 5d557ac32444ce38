/*
 * Builds one shared set of views, orgs, a relation and grants once in @BeforeClass, then checks
 * TmcOrgDataHelper's permitted fund orgs, null versus empty results, function permission and the
 * current permitted org. User 7 is granted a, b, c and n for one item of cas_paybill; user 8 has a
 * grant with a null org; user 9 has nothing. Several helpers read the request's user and org, so
 * tests that depend on them call as first and do not rely on values left by other tests. Expected
 * results follow from which orgs are enabled, which are fund orgs and which views they sit in.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** BASE8-10. Fund view: G > A, B (disabled), C > A1; admin view: G > N, G related to C; view 15: R > X, R above itself. */
public class BasePermOrgTest {

    /**
     * Every permission call in these tests uses this app and entity.
     */
    private static final String APP = "cas", ENT = "cas_paybill";
    /**
     * Org ids are set once in handIn and only read by the tests.
     */
    private static long g, a, b, c, a1, n, x;
    /**
     * The permission item is the id of the saved perm_permitem row, as a String.
     */
    private static String item;

    /**
     * A parent of 0 means no parent, so the structure row stores null.
     */
    private static long org(String name, boolean fund, boolean enable, long view, long parent) {
        long org = save("bos_org", "name", name, "fisbankroll", fund, "enable", enable);
        save("bos_org_structure", "view", view, "org", org, "parent", parent == 0 ? null : parent);
        return org;
    }

    @BeforeClass
    public static void handIn() {
        long v01 = save("bos_org_viewschema", "number", "01", "treetype", "01", "isdefault", true);
        long v08 = save("bos_org_viewschema", "number", "08", "treetype", "08", "isdefault", true);
        long v15 = save("bos_org_viewschema", "number", "15", "treetype", "15", "isdefault", true);
        long legal = save("bos_org_pattern", "patterntype", 1);
        // g is the only org with the legal pattern; it is a fund org and a root in both view 08
        // and view 01.
        g = save("bos_org", "name", "集团", "fisbankroll", true, "enable", true, "orgpattern", legal);
        save("bos_org_structure", "view", v08, "org", g);
        save("bos_org_structure", "view", v01, "org", g);
        a = org("资金一", true, true, v08, g);
        b = org("资金二", true, false, v08, g);
        c = org("资金三", true, true, v08, g);
        a1 = org("资金三部", true, true, v08, c);
        n = org("行政部", false, true, v01, g);
        // r is its own parent in view 15, with x below it; the climbing test's timeout makes an
        // endless climb fail rather than hang.
        long r = save("bos_org", "enable", true);
        save("bos_org_structure", "view", v15, "org", r, "parent", r);
        x = org("下层", false, true, v15, r);
        // This relation links g in view 01 to c in view 08.
        save("bos_org_orgrelation", "fromorg", g, "toorg", c, "typerelation", save("bos_org_typerelation", "fromtype", "01", "totype", "08"));
        // Grants are made with app 100cas while the tests pass cas; this mapping lets the two
        // meet.
        AppMetadataCache.putAppInfo("100cas", "cas");
        item = String.valueOf(save("perm_permitem", "name", "付款"));
        // Among user 7's grants, b is disabled and n is not a fund org, which is what later
        // filters drop.
        for (long org : new long[]{a, b, c, n}) {
            PermissionServiceHelper.grant(7L, org, "100cas", ENT, item);
        }
        PermissionServiceHelper.grant(8L, null, "100cas", null, null);
    }

    /**
     * Sets both the request's user and its org, which getCurrentOrgId, checkCurrentBankOrg and
     * getCurrentPermOrg read.
     */
    private static void as(long user, long org) {
        RequestContext.get().setUserId(String.valueOf(user));
        RequestContext.get().setOrgId(org);
    }

    @Test
    public void currentOrgOfTheRequest() {
        as(7, a);
        assertEquals(a, TmcOrgDataHelper.getCurrentOrgId());
        assertEquals("资金一", TmcOrgDataHelper.getCurrentOrg().getString("name"));
        assertEquals("资金一", TmcOrgDataHelper.checkCurrentBankOrg().getString("name"));
        as(7, n);
        // n is not a fund org, so checkCurrentBankOrg gives null; an unknown id also gives null.
        assertNull(TmcOrgDataHelper.checkCurrentBankOrg());
        assertNull(TmcOrgDataHelper.getOrgById(-1L));
    }

    @Test
    public void permittedFundOrgsOfAUser() {
        // Of user 7's grants, b is dropped as disabled and n as a non-fund org.
        assertEquals(Arrays.asList(a, c), TmcOrgDataHelper.getAuthorizedBankOrgIdList(7L, APP, ENT, item));
    }

    @Test
    public void nullMeansEveryOrgAndEmptyMeansNone() {
        // For user 8 a null list means every org; the full fund list is g, a, c and a1, without
        // the disabled b, and g alone is a legal org.
        assertNull(TmcOrgDataHelper.getCacheUserPermission(8L, APP, ENT, item));
        assertNull(TmcOrgDataHelper.getAuthorizedBankOrgIdList(8L, APP, ENT, item));
        assertEquals(Arrays.asList(g, a, c, a1), TmcOrgDataHelper.getIdList(TmcOrgDataHelper.getAuthorizedBankOrg(8L, APP, ENT, item)));
        assertEquals(Collections.singletonList(g), TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(8L, APP, ENT, item));
        // orgs outside the fund view drop out of the grants
        assertEquals(Arrays.asList(a, b, c), TmcOrgDataHelper.getCacheUserPermission(7L, APP, ENT, item));
        // User 7 was never granted g, the only legal org, so the list is empty; user 9 gets an
        // empty list rather than null.
        assertTrue(TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(7L, APP, ENT, item).isEmpty());
        assertTrue(TmcOrgDataHelper.getAuthorizedBankOrgIdList(9L, APP, ENT, item).isEmpty());
    }

    @Test
    public void functionPermissionOnOneOrg() {
        // User 7 holds a but not g, so checking g throws a KDBizException whose message names the
        // org and the item.
        assertTrue(TmcOrgDataHelper.hasPermission(APP, 7L, a, ENT, item));
        assertFalse(TmcOrgDataHelper.hasPermission(APP, 7L, g, ENT, item));
        TmcOrgDataHelper.checkFunctionPermission(APP, 7L, a, ENT, item);
        try {
            TmcOrgDataHelper.checkFunctionPermission(APP, 7L, g, ENT, item);
            fail();
        } catch (KDBizException e) {
            assertEquals("用户在组织“集团”下没有“付款单”的“付款”权限。", e.getMessage());
        }
    }

    @Test
    public void defaultPermittedOrgIsTheRequestsOrg() {
        as(7, c);
        // The request's org c is itself permitted, so it is returned as is.
        assertEquals(c, TmcOrgDataHelper.getCurrentPermOrg(APP, ENT, item).getLong("id"));
    }

    @Test
    public void otherwiseTheFirstPermittedFundOrgOrNone() {
        as(7, n);
        // n is granted but is not a fund org, so the first permitted fund org, a, is used; user 9
        // has none and gets the exception.
        assertEquals(a, TmcOrgDataHelper.getCurrentPermOrg(APP, ENT, item).getLong("id"));
        as(9, a);
        try {
            TmcOrgDataHelper.getCurrentPermOrg(APP, ENT, item);
            fail();
        } catch (KDBizException e) {
            assertEquals("当前用户没有有权限的资金组织。", e.getMessage());
        }
    }

    @Test(timeout = 10000)
    public void climbsToTheNearestPermittedFundOrgAndStopsAtTheTop() {
        as(7, a);
        // a1 is not granted, so the climb goes to its parent c, which is.
        assertEquals(c, TmcOrgDataHelper.getCurrentPermOrgGradually(APP, ENT, item, a1, "08").getLong("id"));
        // an admin org looks for the fund orgs related to it or to its superiors
        assertEquals(c, TmcOrgDataHelper.getCurrentAuthPermOrg(APP, ENT, item, n).getLong("id"));
        // another org climbs view 15, whose top is its own superior, then takes the first permitted fund org
        assertEquals(a, TmcOrgDataHelper.getCurrentAuthPermOrg(APP, ENT, item, x).getLong("id"));
    }
}

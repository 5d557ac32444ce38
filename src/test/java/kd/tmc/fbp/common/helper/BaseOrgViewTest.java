/*
 * Checks three things: which company-system view schemes (fbd_companysysviewsch) a user may use
 * through fbd_companysysauth grants by user or role; the tree rows and top permitted org of a
 * view; and the cached direct children of an org. node saves a fund org with its structure row,
 * and sch saves a scheme with its enable flag, scope and creator. Each test builds its own rows.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** BASE11 tree rows, top permitted org and direct children of a view; BASE13 the company-system views a user may use. */
public class BaseOrgViewTest {

    /**
     * The sortcode is the level followed by the name, for example 2A or 3A1, and simplename may be
     * empty or null to show how mixorgname falls back.
     */
    private static long node(long view, String name, String simplename, Long parent, int level) {
        long org = save("bos_org", "name", name, "simplename", simplename, "enable", true, "fisbankroll", true);
        save("bos_org_structure", "view", view, "org", org, "parent", parent, "level", level, "sortcode", level + name);
        return org;
    }

    private static long sch(boolean enable, String scope, long creator) {
        return save("fbd_companysysviewsch", "enable", enable, "scope", scope, "creator", creator);
    }

    @Test
    public void viewsGrantedToTheUserOrHisRoles() {
        // Before any scheme exists the result is an empty list, not null.
        assertTrue(TmcOrgDataHelper.getAuthorizedBankOrgViewIds(7L, null, null, null).isEmpty());
        // For user 7 the expected set is pub (enabled, scope all), own (scope self and created by
        // 7, even though disabled), others (granted to user 7), and byRole (through role r1). The
        // disabled all scheme and the last scheme by user 8, which has no grant, are left out.
        long pub = sch(true, "all", 1);
        sch(false, "all", 1);
        long own = sch(false, "self", 7);
        long others = sch(true, "self", 8);
        long byRole = sch(true, "self", 8);
        sch(true, "self", 8);
        save("fbd_companysysauth", "companysysview", others, "authtype", "user", "authuser", 7L);
        save("fbd_companysysauth", "companysysview", pub, "authtype", "user", "authuser", 7L);
        save("fbd_companysysauth", "companysysview", byRole, "authtype", "role", "authrole", "r1");
        PermissionServiceHelper.assignRole(7L, "r1");

        assertEquals(new HashSet<>(Arrays.asList(pub, own, others, byRole)),
                new HashSet<>(TmcOrgDataHelper.getAuthorizedBankOrgViewIds(7L, null, null, null)));
        // pub is visible both by scope and by a user grant, yet the list holds 4 ids, so it is not
        // repeated.
        assertEquals(4, TmcOrgDataHelper.getAuthorizedBankOrgViewIds(7L, null, null, null).size());
        // User 9 has no grants and no own schemes, so only the enabled all-scope scheme remains.
        assertEquals("id in [" + pub + "]", TmcOrgDataHelper.getBankOrgViewQFilter(9L, null, null, null).toString());
    }

    @Test
    public void treeRowsAndTheTopPermittedOrg() {
        long view = save("bos_org_viewschema", "number", "08", "treetype", "08", "isdefault", true);
        long root = node(view, "G", "集团简称", null, 1);
        long a = node(view, "A", "", root, 2);
        long a1 = node(view, "A1", "一部", a, 3);
        PermissionServiceHelper.grant(7L, a1, null, null, null);
        PermissionServiceHelper.grant(7L, a, null, null, null);
        PermissionServiceHelper.grant(8L, null, null, null, null);

        List<String> names = new ArrayList<>();
        // rowid carries the org id, and mixorgname takes simplename when it is set and the name
        // otherwise: root shows its simplename, A (empty simplename) shows A, and A1 shows 一部.
        for (Row row : TmcOrgDataHelper.getOrgDateSet(view)) {
            names.add(row.getLong("rowid") + row.getString("mixorgname"));
        }
        assertEquals(Arrays.asList(root + "集团简称", a + "A", a1 + "一部"), names);
        // User 7 is granted A and A1, so A, the higher of the two, is the top permitted org; user
        // 8 holds a grant with a null org and gets the view root.
        assertEquals(Long.valueOf(a), TmcOrgDataHelper.getPermRootOrgId(7L, "cas", "cas_paybill", "P", view));
        assertEquals(Long.valueOf(root), TmcOrgDataHelper.getPermRootOrgId(8L, "cas", "cas_paybill", "P", view));
        // For user 7 this gives the granted A with its subordinate A1.
        assertEquals(Arrays.asList(a, a1), TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(view, 7L, null, null, null, true, false));
    }

    @Test
    public void cachedDirectChildrenAreRefetchedOnceTheOrgCacheIsCleared() {
        long view = save("bos_org_viewschema", "number", "08", "treetype", "08", "isdefault", true);
        long root = node(view, "G", null, null, 1);
        long a = node(view, "A", null, root, 2);
        // The first cached call stores [A]; B, added afterwards, stays invisible to it until
        // clearOrgCache, while the direct getSecondOrgIds sees both A and B at once.
        assertEquals(Collections.singletonList(a), TmcOrgDataHelper.getSecondOrgIdsForCache(view, root, true));
        long b = node(view, "B", null, root, 2);
        assertEquals(Collections.singletonList(a), TmcOrgDataHelper.getSecondOrgIdsForCache(view, root, true));
        assertEquals(Arrays.asList(a, b), TmcOrgDataHelper.getSecondOrgIds(view, root, true, false));
        OrgCacheManager.clearOrgCache();
        assertEquals(Arrays.asList(a, b), TmcOrgDataHelper.getSecondOrgIdsForCache(view, root, true));
    }
}

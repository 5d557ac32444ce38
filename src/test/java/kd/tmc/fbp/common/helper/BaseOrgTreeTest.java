/*
 * Checks the subordinate-org queries of view 08 on the tree G > A > A1 and G > B, where B is
 * disabled and B1 is added under B partway through. The direct calls read the current
 * bos_org_structure rows each time. The ForCache call keeps its first answer until
 * OrgCacheManager.clearOrgCache runs, so the order of saves, calls and the clear matters.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** BASE11: subordinate orgs of a view from bos_org_structure rows, fetched directly and through the sessionless cache. */
public class BaseOrgTreeTest {

    /**
     * Each org is a fund org whose name equals its number, with one structure row under the given
     * parent; a null parent makes it a root.
     */
    private static long org(String number, boolean enable, long view, Long parent, String sortcode) {
        long org = save("bos_org", "number", number, "name", number, "enable", enable, "fisbankroll", true);
        save("bos_org_structure", "view", view, "org", org, "parent", parent, "sortcode", sortcode);
        return org;
    }

    @Test
    public void subordinatesWithAndWithoutCache() {
        long view = save("bos_org_viewschema", "number", "08", "name", "资金视图", "treetype", "08", "isdefault", true);
        long root = org("G", true, view, null, "1");
        long a = org("A", true, view, root, "11");
        long b = org("B", false, view, root, "12");
        long a1 = org("A1", true, view, a, "111");
        List<Long> fromRoot = Collections.singletonList(root);

        // With true as the third argument the root comes first and the disabled B is kept; the
        // five-argument call with false leaves out both the root and B but keeps A1.
        assertEquals(Arrays.asList(root, a, b, a1), TmcOrgDataHelper.getAllSubordinateOrgs(view, fromRoot, true, false));
        assertEquals(Arrays.asList(a, a1), TmcOrgDataHelper.getAllSubordinateOrgs(view, fromRoot, false, false, false));
        // Starting from A yields only A1, because A is its only child.
        assertEquals(Arrays.asList(a1), TmcOrgDataHelper.getAllSubordinateOrgs(view, Collections.singletonList(a), false, false));
        assertEquals(Arrays.asList(root, a, b, a1), TmcOrgDataHelper.getAllSubordinateOrgsForCache(view, fromRoot, true));

        // a new branch: the cached answer stays as it was until the org cache is cleared
        long b1 = org("B1", true, view, b, "121");
        assertEquals(Arrays.asList(root, a, b, a1), TmcOrgDataHelper.getAllSubordinateOrgsForCache(view, fromRoot, true));
        // The direct call sees B1 as soon as it is saved, while the cached call above still gives
        // the old four ids.
        assertEquals(Arrays.asList(root, a, b, a1, b1), TmcOrgDataHelper.getAllSubordinateOrgs(view, fromRoot, true, false));
        OrgCacheManager.clearOrgCache();
        assertEquals(Arrays.asList(root, a, b, a1, b1), TmcOrgDataHelper.getAllSubordinateOrgsForCache(view, fromRoot, true));

        // getAllOrgIdsByViewId lists all five orgs, and getOrgRootId returns the root id as a
        // String.
        assertEquals(Arrays.asList(root, a, b, a1, b1), TmcOrgDataHelper.getAllOrgIdsByViewId(view));
        assertEquals(String.valueOf(root), TmcOrgDataHelper.getOrgRootId(view));
    }
}

/*
 * Checks two lookups that follow one org-related object to another: a business partner to its
 * internal company, and a fund org to its accounting org. The accounting org is found either by
 * climbing an org tree in view 08 to a legal-person org, or through bos_org_orgrelation rows that
 * link a fund org and a books org in both directions.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/** BASE5: the internal org of a base-data object; BASE12: the accounting org of a fund org. */
public class BaseOrgRelationTest {

    @Test
    public void internalOrgOfAPartner() {
        // The partner's internal_company points at an org numbered C1; the outside partner has
        // none and yields null, and a null object also yields null rather than throwing.
        long partner = save("bd_bizpartner", "internal_company", save("bos_org", "number", "C1"));
        long outside = save("bd_bizpartner", "name", "外部客户");

        assertEquals("C1", TmcBusinessBaseHelper.getInternalOrg(BusinessDataServiceHelper.loadSingle(partner, "bd_bizpartner"))
                .getString("number"));
        assertNull(TmcBusinessBaseHelper.getInternalOrg(BusinessDataServiceHelper.loadSingle(outside, "bd_bizpartner")));
        assertNull(TmcBusinessBaseHelper.getInternalOrg(null));
    }

    @Test
    public void accountingOrgOfFundOrgs() {
        // Pattern 1 is what the expected result treats as a legal person; dept and team both use
        // pattern 3 and are accounting orgs.
        long legal = save("bos_org_pattern", "patterntype", 1);
        long branch = save("bos_org_pattern", "patterntype", 3);
        long view = save("bos_org_viewschema", "number", "08", "treetype", "08", "isdefault", true);
        long group = save("bos_org", "number", "G", "orgpattern", legal);
        long dept = save("bos_org", "number", "D", "orgpattern", branch, "fisaccounting", true);
        long team = save("bos_org", "number", "T", "orgpattern", branch, "fisaccounting", true);
        save("bos_org_structure", "view", view, "org", group, "sortcode", "1");
        save("bos_org_structure", "view", view, "org", dept, "parent", group, "sortcode", "11");
        save("bos_org_structure", "view", view, "org", team, "parent", dept, "sortcode", "111");
        long fund = save("bos_org", "number", "F", "fisbankroll", true);
        long books = save("bos_org", "number", "B", "name", "核算公司");
        long lone = save("bos_org", "number", "L", "fisbankroll", true);
        // The relation from fund to books uses type pair 08 to 10, and the reverse row uses 10 to
        // 08.
        save("bos_org_orgrelation", "fromorg", fund, "toorg", books, "typerelation",
                save("bos_org_typerelation", "fromtype", "08", "totype", "10"));
        save("bos_org_orgrelation", "fromorg", books, "toorg", fund, "typerelation",
                save("bos_org_typerelation", "fromtype", "10", "totype", "08"));

        // an accounting org that is no legal person climbs to the first legal person above it
        assertEquals(group, TmcOrgDataHelper.getAccountOrgByFundsOrg(TmcOrgDataHelper.getOrgById(team)).getLong("id"));
        // The fund org has no tree row, so its answer comes through the relation rows; lone has
        // neither a tree row nor a relation, so it yields null.
        assertEquals("核算公司", TmcOrgDataHelper.getAccountOrgByFundsOrg(TmcOrgDataHelper.getOrgById(fund)).getString("name"));
        assertNull(TmcOrgDataHelper.getAccountOrgByFundsOrg(TmcOrgDataHelper.getOrgById(lone)));
        // Joining the numbers gives just B, so getAccountOrg returns a single org for fund even
        // though two relation rows link fund and books.
        assertEquals("B", TmcOrgDataHelper.getAccountOrg(fund).stream().map(o -> o.getString("number")).collect(Collectors.joining()));
        assertTrue(TmcOrgDataHelper.getAccountOrg(lone).isEmpty());
        // An org with no accounting org gives an empty collection, but a null id gives null.
        assertNull(TmcOrgDataHelper.getAccountOrg(null));
    }
}

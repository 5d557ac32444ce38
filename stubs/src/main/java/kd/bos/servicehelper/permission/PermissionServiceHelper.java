// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: grants and user roles kept in tables t_perm_grant / t_perm_userrole, handed in by the host.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {

    private static final String MATCHING = " FROM t_perm_grant WHERE fuserid = ? AND (fappid IS NULL OR fappid = ?)"
            + " AND (fentity IS NULL OR fentity = ?) AND (fpermitem IS NULL OR fpermitem = ?)";

    static {
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_perm_grant (fuserid BIGINT, forgid BIGINT,"
                + " fappid VARCHAR(100), fentity VARCHAR(100), fpermitem VARCHAR(100))");
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_perm_userrole (fuserid BIGINT, froleid VARCHAR(100))");
    }

    /** Setup member: grants the user a permission item of an entity in an app on one org (all orgs when orgId is null); null app, entity or item match any. */
    public static void grant(long userId, Long orgId, String appId, String entity, String permItem) {
        DB.execute(DBRoute.base, "INSERT INTO t_perm_grant (fuserid, forgid, fappid, fentity, fpermitem) VALUES (?, ?, ?, ?, ?)",
                new Object[]{userId, orgId, appId, entity, permItem});
    }

    /** Setup member: gives the user a role. */
    public static void assignRole(long userId, String roleId) {
        DB.execute(DBRoute.base, "INSERT INTO t_perm_userrole (fuserid, froleid) VALUES (?, ?)", new Object[]{userId, roleId});
    }

    /** 1 when the user holds the item on that org, else 0. */
    public static int checkFunctionPermission(String appId, long userId, long orgId, String entity, String permItem) {
        return checkPermission(userId, orgId, appId, entity, permItem);
    }

    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItem) {
        Boolean granted = DB.query(DBRoute.base, "SELECT COUNT(*)" + MATCHING + " AND (forgid IS NULL OR forgid = ?)",
                new Object[]{userId, appId, entity, permItem, orgId}, rs -> rs.next() && rs.getInt(1) > 0);
        return granted ? 1 : 0;
    }

    /** The orgs of the given view type the user holds the item on, or all orgs. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entity, String permItem) {
        List<Long> granted = DB.query(DBRoute.base, "SELECT forgid" + MATCHING, new Object[]{userId, appId, entity, permItem}, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getObject(1) == null ? null : rs.getLong(1));
            }
            return ids;
        });
        if (granted.contains(null)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgIds = new ArrayList<>();
        for (Long orgId : new LinkedHashSet<>(granted)) {
            if (OrgUnitServiceHelper.checkOrgFunction(orgId, viewType)) {
                orgIds.add(orgId);
            }
        }
        return new HasPermOrgResult(false, orgIds);
    }

    public static Set<String> getRolesByUser(Long userId) {
        return DB.query(DBRoute.base, "SELECT froleid FROM t_perm_userrole WHERE fuserid = ?", new Object[]{userId}, rs -> {
            Set<String> roles = new LinkedHashSet<>();
            while (rs.next()) {
                roles.add(rs.getString(1));
            }
            return roles;
        });
    }
}

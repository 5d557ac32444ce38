// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: org trees read from bos_org_structure rows (per view of bos_org_viewschema), relations from bos_org_orgrelation.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** Whether the org sits in a view of that tree type ("01" admin, "08" fund, ...). */
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        return QueryServiceHelper.queryOne("bos_org_structure", "id",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("view.treetype", "=", orgFunction)}) != null;
    }

    /** The orgs the given admin orgs are related to (relations whose from-type is "01"). */
    public static List<Long> getAdminOrgRelation(List<Long> adminOrgIds, boolean includeSelf) {
        List<Long> orgIds = new ArrayList<>();
        if (includeSelf) {
            orgIds.addAll(adminOrgIds);
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_org_orgrelation", "toorg",
                new QFilter[]{new QFilter("fromorg", "in", adminOrgIds), new QFilter("typerelation.fromtype", "=", "01")})) {
            orgIds.add(row.getLong("toorg"));
        }
        return orgIds;
    }

    public static List<Long> getSuperiorOrgs(String viewNumberOrType, long orgId) {
        Long parent = parents(viewId(viewNumberOrType)).get(orgId);
        return parent == null || parent == 0L ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(parent));
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumberOrType, long orgId) {
        return getAllSuperiorOrgs(viewNumberOrType, Collections.singletonList(orgId)).get(orgId);
    }

    /** Per org, its superiors from the nearest up to the root. */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumberOrType, List<Long> orgIds) {
        Map<Long, Long> parents = parents(viewId(viewNumberOrType));
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Long> chain = new ArrayList<>();
            for (Long p = parents.get(orgId); p != null && p != 0L && !chain.contains(p); p = parents.get(p)) {
                chain.add(p);
            }
            result.put(orgId, chain);
        }
        return result;
    }

    /** All orgs below the given ones in the view, level by level in sortcode order. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<?> orgIds, boolean includeSelf, boolean includeDisabled) {
        DynamicObjectCollection rows = rows(viewId);
        List<Long> result = new ArrayList<>();
        List<Long> level = new ArrayList<>();
        for (Object id : orgIds) {
            Long orgId = Long.valueOf(String.valueOf(id));
            level.add(orgId);
            if (includeSelf && !result.contains(orgId) && (includeDisabled || enabled(rows, orgId))) {
                result.add(orgId);
            }
        }
        List<Long> seen = new ArrayList<>(level);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                long orgId = row.getLong("org");
                if (level.contains(row.getLong("parent")) && !seen.contains(orgId)) {
                    seen.add(orgId);
                    next.add(orgId);
                    if (includeDisabled || row.getBoolean("org.enable")) {
                        result.add(orgId);
                    }
                }
            }
            level = next;
        }
        return result;
    }

    /**
     * Only the id is filled in, taken from the first parentless row in sortcode order; the
     * platform's root node also carries the org's display text.
     */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        for (DynamicObject row : rows(param.getOrgViewId())) {
            if (row.getLong("parent") == 0L) {
                return new TreeNode(String.valueOf(row.getLong("org")));
            }
        }
        return null;
    }

    /** The direct children of param's org (of the root when none is given), each as a map with its "id". */
    public static List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param) {
        long parentId = param.getId() == null ? 0L : param.getId();
        List<Map<String, Object>> children = new ArrayList<>();
        for (DynamicObject row : rows(param.getOrgViewId())) {
            if (row.getLong("parent") == parentId && (param.isIncludeDisable() || row.getBoolean("org.enable"))) {
                // Each child map holds only "id", unlike the platform's maps, which also carry
                // display fields such as the org name.
                Map<String, Object> child = new LinkedHashMap<>();
                child.put("id", row.getLong("org"));
                children.add(child);
            }
        }
        return children;
    }

    static Long viewId(String viewNumberOrType) {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
                new QFilter[]{new QFilter("number", "=", viewNumberOrType)});
        if (view == null) {
            view = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
                    new QFilter[]{new QFilter("treetype", "=", viewNumberOrType), new QFilter("isdefault", "=", "1")});
        }
        return view == null ? null : view.getLong("id");
    }

    private static DynamicObjectCollection rows(Long viewId) {
        return QueryServiceHelper.query("bos_org_structure", "org, parent, org.enable",
                new QFilter[]{new QFilter("view", "=", viewId)}, "sortcode");
    }

    private static Map<Long, Long> parents(Long viewId) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : rows(viewId)) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        return parents;
    }

    private static boolean enabled(DynamicObjectCollection rows, Long orgId) {
        for (DynamicObject row : rows) {
            if (row.getLong("org") == orgId) {
                return row.getBoolean("org.enable");
            }
        }
        return false;
    }
}

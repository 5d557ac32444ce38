/*
 * Loads a saved filter scheme row by id and copies its id and scheme text into a new FilterScheme.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 过滤方案
 */
public class FilterSchemeHelper {

    /** 按id取保存的过滤方案（bos_filterscheme），无则返回 null */
    public static FilterScheme getSchemeById(String schemeId) {
        // Empty ids return null before any query runs.
        if (EmptyUtil.isEmpty(schemeId)) {
            return null;
        }
        // Long.valueOf throws NumberFormatException if a non-empty id is not numeric.
        DynamicObject row = QueryServiceHelper.queryOne("bos_filterscheme", "id, scheme",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(schemeId))});
        if (row == null) {
            return null;
        }
        FilterScheme scheme = new FilterScheme();
        scheme.setId(schemeId);
        scheme.setScheme(row.getString("scheme"));
        return scheme;
    }
}

/*
 * Reads one stored application parameter value as a string, identified by app, organization and
 * parameter number.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数
 */
public class TmcParameterHelper {

    /** 组织在应用下的参数值（bos_appparameter 中的记录），未设置时返回 null */
    public static String getAppStringParameter(String appId, long orgId, String key) {
        // All three conditions must hold, and only the value field is read.
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparameter", "value", new QFilter[]{
                new QFilter("app", "=", appId), new QFilter("org", "=", orgId), new QFilter("number", "=", key)});
        return param == null ? null : param.getString("value");
    }
}

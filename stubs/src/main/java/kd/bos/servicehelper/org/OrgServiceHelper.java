// Stand-in for the platform's kd.bos.servicehelper.org.OrgServiceHelper: the related org read from bos_org_orgrelation rows.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgServiceHelper {

    /** The org that a relation of type fromType -> toType leads to from orgId; 0 when there is none. */
    public static Long getToOrg(String fromType, String toType, long orgId, int index) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_orgrelation", "toorg", new QFilter[]{
                new QFilter("fromorg", "=", orgId), new QFilter("typerelation.fromtype", "=", fromType),
                new QFilter("typerelation.totype", "=", toType)});
        return row == null ? 0L : row.getLong("toorg");
    }
}

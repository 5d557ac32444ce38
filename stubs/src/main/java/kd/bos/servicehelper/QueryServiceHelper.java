// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: plain rows of an entity query, run on H2.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.toCollection(entityName, ORM.select(entityName, selectFields, filters, orderBy, top));
    }

    /**
     * algoKey is ignored here, whereas the platform passes it on to label the query it runs; the
     * rows come from the same H2 select as the shorter overloads.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        return query(entityName, selectFields, filters, orderBy, top);
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Ids of the matching objects; top -1 means all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Object[] row : ORM.select(entityName, "id", filters, orderBy, top).values) {
            if (!ids.contains(row[0])) {
                ids.add(row[0]);
            }
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.toDataSet(algoKey, ORM.select(entityName, selectFields, filters, orderBy, -1));
    }
}

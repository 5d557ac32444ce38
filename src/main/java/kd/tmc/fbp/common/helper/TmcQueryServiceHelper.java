/*
 * Query shortcuts on top of QueryServiceHelper that return rows keyed by id, rows grouped by one
 * field, a single row by id, or a list of primary keys. The map and group methods pass selectProps
 * through getSelectProps, which prepends the key field when the caller left it out, so the
 * collectors can always read that column. The map and group results are built in memory from one
 * query call and hold every row that the query returned.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 扩展帮助类
 */
public class TmcQueryServiceHelper extends QueryServiceHelper {

    /**
     * Rows are fetched with an "id in idList" filter and keyed by their id. Collectors.toMap
     * throws IllegalStateException if two rows share an id, and the map's iteration order is not
     * guaranteed.
     */
    public static <T> Map<Long, DynamicObject> queryDataAndMapById(String entityName, String selectProps, Collection<T> idList) {
        DynamicObjectCollection colls = QueryServiceHelper.query(entityName, getSelectProps(selectProps), new QFilter("id", "in", idList).toArray());
        return colls.stream().collect(Collectors.toMap(c -> c.getLong("id"), c -> c));
    }

    /**
     * Matching is exact per comma-separated token, with no trimming. For example, "name,number"
     * with prop "id" becomes "id,name,number", while "id,name" is returned unchanged.
     */
    private static String getSelectProps(String selectProps, String prop) {
        if (Arrays.stream(selectProps.split(",")).noneMatch(s -> s.equals(prop))) {
            selectProps = prop + "," + selectProps;
        }
        return selectProps;
    }

    private static String getSelectProps(String selectProps) {
        return getSelectProps(selectProps, "id");
    }

    public static Map<Long, DynamicObject> queryDataAndMapByFilter(String entityName, String selectProps, QFilter qFilter) {
        // A null qFilter is sent as a null filter array and is not dereferenced. Duplicate ids
        // make toMap throw, as in queryDataAndMapById.
        DynamicObjectCollection colls = QueryServiceHelper.query(entityName, getSelectProps(selectProps), qFilter != null ? qFilter.toArray() : null);
        return colls.stream().collect(Collectors.toMap(c -> c.getLong("id"), c -> c));
    }

    /**
     * 根据分组字段分组map
     *
     * @param entityName
     * @param selectProps
     * @param groupProp
     * @param qFilter
     * @return
     */
    public static Map<Object, List<DynamicObject>> queryGroupDataByFilter(String entityName, String selectProps, String groupProp, QFilter qFilter) {
        DynamicObjectCollection colls = QueryServiceHelper.query(entityName, getSelectProps(selectProps, groupProp), qFilter != null ? qFilter.toArray() : null);
        // Each row goes into the list for its groupProp value, and a null value groups under the
        // null key of the HashMap. Map::putAll only merges partial maps, which a sequential stream
        // never creates.
        return colls.stream().collect(HashMap::new, (map, c) -> map.computeIfAbsent(c.get(groupProp), k -> new ArrayList<>()).add(c), Map::putAll);
    }

    public static DynamicObject queryOneById(String entityName, String selectProps, Object id) {
        // selectProps is passed unchanged here, so the returned row has an id column only if the
        // caller asked for one.
        return QueryServiceHelper.queryOne(entityName, selectProps, new QFilter("id", "=", id).toArray());
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters) {
        return QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
    }
}

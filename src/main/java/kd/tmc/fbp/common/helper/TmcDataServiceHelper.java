/*
 * Thin wrappers around the platform's BusinessDataServiceHelper and QueryServiceHelper for
 * loading, creating, checking and copying data objects. Most methods pass straight through. The
 * map-returning loaders key results by primary key in a LinkedHashMap, so iteration follows load
 * order. The array form of load by primary keys reuses the per-key cache loader, and clone walks
 * an object's type properties and recurses into entry collections.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务数据加载的统一入口：按平台 BusinessDataServiceHelper 的参数顺序加载单据、基础资料
 */
public class TmcDataServiceHelper {

    /** 按主键加载完整对象，无则返回 null */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** 按主键加载指定字段，无则返回 null */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        // Goes through load with an id filter, so only the listed fields are filled. The first
        // element of the result is returned, and an empty result gives null.
        DynamicObject[] objs = load(entityName, selectFields, new QFilter[]{new QFilter("id", "=", pk)});
        return objs.length == 0 ? null : objs[0];
    }

    /** 按条件加载一个对象的指定字段，无则返回 null */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectFields);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, filters);
    }

    /** 按条件加载指定字段，结果以主键为键、按加载顺序排列 */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return toMap(load(entityName, selectFields, filters));
    }

    /** 按条件加载完整对象，结果以主键为键、按主键查询的顺序排列 */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        // Collects every matching primary key, where -1 places no row limit, and then loads each
        // key separately from the cache, so the map order follows the key query.
        return loadFromCache(QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1).toArray(), entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    /** 按主键数组加载完整对象，不存在的主键被略过 */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>(pks.length);
        for (Object pk : pks) {
            // One cache load runs per key and keys with no object are skipped. The map is keyed by
            // the loaded object's own key, so a repeated key in pks keeps a single entry.
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
            if (obj != null) {
                map.put(obj.getPkValue(), obj);
            }
        }
        return map;
    }

    /** 按条件加载指定字段，无数据时返回空数组 */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy, top);
    }

    /** 按主键数组加载完整对象 */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        // Reuses the map loader and copies its values, so missing keys are dropped and the array
        // can be shorter than pks.
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** 主键对应的数据是否存在，主键为 null 时为 false */
    public static boolean exists(Object pk, String entityName) {
        // Short-circuits on a null key, so no query runs for it.
        return pk != null && exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        // Asks for at most one key, which is enough to tell whether a row exists without reading
        // it.
        return !QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, 1).isEmpty();
    }

    /** 复制一个对象（含分录），修改副本不影响原对象 */
    public static DynamicObject clone(DynamicObject src) {
        // Builds a new object of the same type and copies it property by property. Entry
        // collections get recursively cloned rows. Every other value, including a referenced
        // object, is assigned as it is and so is the same instance in source and copy.
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty prop : src.getDynamicObjectType().getProperties()) {
            Object value = src.get(prop);
            if (value instanceof DynamicObjectCollection) {
                // The copy's own collection is fetched and filled, so its rows belong to the copy
                // and not to the source's collection.
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(prop.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(clone(row));
                }
            } else {
                copy.set(prop.getName(), value);
            }
        }
        return copy;
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
        // Keeps array order; if two objects share a key, the later one replaces the earlier.
        Map<Object, DynamicObject> map = new LinkedHashMap<>(objs.length);
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}

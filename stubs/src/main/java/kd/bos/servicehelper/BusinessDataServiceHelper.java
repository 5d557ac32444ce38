// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: new and loaded entity objects.
package kd.bos.servicehelper;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A new object of the entity; its id is assigned on save. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Full objects (all fields are loaded whatever selectFields names). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return ORM.load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.load(entityName, filters, orderBy, top);
    }

    /** The object of that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(ORM.load(entityName, new QFilter("id", "=", pk).toArray(), null, -1));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(ORM.load(entityName, filters, null, -1));
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return first(ORM.load(entityName, filters, null, -1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /** Resolves the references of the given objects (and of their rows) to loaded objects. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        BusinessDataReader.loadRefence(dataEntities, type);
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }
}

// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a property bag over its type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    /** A new object; numbers start at zero, booleans false, entries and multi-references empty. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                values.put(dp.getName(), dp.getItemType() != null
                        ? new DynamicObjectCollection(dp.getItemType(), this) : dp.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? values.get("id") : values.get(pk.getName());
    }

    public boolean containsProperty(String name) {
        return type == null ? values.containsKey(name) : type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        String name = property.getName();
        Object value = values.get(name);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = ORM.loadReference(((BasedataProp) property).getBaseEntityId(), value);
            values.put(name, value);
        }
        return value;
    }

    /** The value at that property index of the type. */
    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    /** A property, a dotted path through references, or "ref_id" for a reference's id. */
    public Object get(String name) {
        DynamicProperty p = type == null ? null : type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        if (type == null && values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
        }
        BasedataProp ref = refOfIdName(name);
        if (ref != null) {
            Object value = values.get(ref.getName());
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        if (type == null) {
            return null;
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    /** Sets a property or path; a reference takes an object or a bare id. */
    public void set(String name, Object value) {
        DynamicProperty p = type == null ? null : type.getProperty(name);
        if (p != null) {
            values.put(p.getName(), value);
            return;
        }
        int dot = name.indexOf('.');
        BasedataProp ref = refOfIdName(name);
        if (type == null) {
            values.put(name, value);
        } else if (dot > 0) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
        } else if (ref != null) {
            values.put(ref.getName(), value);
        } else {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
    }

    private BasedataProp refOfIdName(String name) {
        if (type == null || !name.endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(IDataEntityProperty property) {
        return (Date) get(property);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + ":" + getPkValue();
    }
}

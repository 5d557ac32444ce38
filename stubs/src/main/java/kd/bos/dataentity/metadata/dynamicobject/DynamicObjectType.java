// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a named set of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    /** The property of that name (case-insensitive), or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The key property (kind "id"), or null for rows without one. */
    public DynamicProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if ("id".equals(((DynamicProperty) p).getKind())) {
                return (DynamicProperty) p;
            }
        }
        return null;
    }
}

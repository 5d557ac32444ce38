// Stand-in for the platform's kd.bos.entity.property.BooleanProp: a boolean field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name, String column) {
        super(name, "boolean", column);
    }
}

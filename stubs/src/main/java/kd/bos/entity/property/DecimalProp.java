// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name, String column) {
        super(name, "decimal", column);
    }
}

// Stand-in for the platform's kd.bos.entity.property.MulBasedataProp: references kept as rows (fbasedataid) in their own table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name, String kind) {
        super(name, kind, null);
    }
}

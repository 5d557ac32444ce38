// Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to another entity (column f<name>id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.clr.ComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty implements ComplexProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String column, String baseEntityId) {
        super(name, "basedata", column);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's number. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}

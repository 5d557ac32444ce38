// Stand-in for the platform's kd.bos.entity.property.EntryProp: an entry whose rows are kept in the entry's table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty implements CollectionProperty {

    private final String keyFieldId;

    public EntryProp(String name, String keyFieldId) {
        super(name, "entry", null);
        this.keyFieldId = keyFieldId;
    }

    public String getKeyFieldId() {
        return keyFieldId;
    }
}

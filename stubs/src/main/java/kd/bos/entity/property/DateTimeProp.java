// Stand-in for the platform's kd.bos.entity.property.DateTimeProp: a date field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, String column) {
        super(name, "date", column);
    }
}

// Stand-in for the platform's kd.bos.entity.property.TextProp: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    /** kind "text" (VARCHAR) or "largetext" (CLOB). */
    public TextProp(String name, String kind, String column) {
        super(name, kind, column);
    }
}

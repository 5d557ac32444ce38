// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a property with its column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private final String name;
    private final String kind;
    private final String column;
    private LocaleString displayName;
    private DynamicObjectType itemType;

    /** kind: the metadata type (id, text, decimal, date, boolean, integer, long, combo, basedata, entry...); column may be null. */
    public DynamicProperty(String name, String kind, String column) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The column in the owner's table, or null for rows kept in their own table. */
    public String getColumn() {
        return column;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The type of the rows of an entry or multi-reference property, else null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The value a new object holds: zero for numbers, false for booleans. */
    public Object getDefaultValue() {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "integer":
            case "seq":
                return 0;
            case "id":
            case "long":
                return 0L;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}

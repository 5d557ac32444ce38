// Stand-in for the platform's kd.bos.entity.EntityType: an entity type stored in its own table (the alias).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final String alias;

    public EntityType(String name, String alias) {
        super(name);
        this.alias = alias;
    }

    /** The table holding this type's rows. */
    public String getAlias() {
        return alias;
    }
}

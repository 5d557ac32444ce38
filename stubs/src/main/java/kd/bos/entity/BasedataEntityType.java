// Stand-in for the platform's kd.bos.entity.BasedataEntityType: the type of a base-data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String alias, String displayName, String appId, String mainOrg, String dbRouteKey) {
        super(name, alias, displayName, appId, mainOrg, dbRouteKey);
    }
}

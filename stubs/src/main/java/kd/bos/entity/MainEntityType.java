// Stand-in for the platform's kd.bos.entity.MainEntityType: a bill or base-data entity read from classpath metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {

    private final LocaleString displayName;
    private final String appId;
    private final String mainOrg;
    private final String dbRouteKey;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String alias, String displayName, String appId, String mainOrg, String dbRouteKey) {
        super(name, alias);
        this.displayName = new LocaleString(displayName);
        this.appId = appId;
        this.mainOrg = mainOrg;
        this.dbRouteKey = dbRouteKey;
        allEntities.put(name, this);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getAppId() {
        return appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /** This type and its entry types, by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}

/*
 * Lists the two scopes of an org view, public and personal, stored as "all" and "self". Display
 * names are localized on each getName call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 组织视图使用范围
 */
public enum CompanySysAuthScopeEnum {
    ALL(new MultiLangEnumBridge("公共", "CompanySysAuthScopeEnum_0", "tmc-fbp-common"), "all"),
    SELF(new MultiLangEnumBridge("本人", "CompanySysAuthScopeEnum_1", "tmc-fbp-common"), "self");

    private MultiLangEnumBridge name;
    private String value;

    CompanySysAuthScopeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }
}

/*
 * Lists the two kinds of grantee for an org view, user and role, stored as "user" and "role".
 * Display names are localized on each getName call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 组织视图授权类型
 */
public enum CompanySysAuthTypeEnum {
    USER(new MultiLangEnumBridge("用户", "CompanySysAuthTypeEnum_0", "tmc-fbp-common"), "user"),
    ROLE(new MultiLangEnumBridge("角色", "CompanySysAuthTypeEnum_1", "tmc-fbp-common"), "role");

    private MultiLangEnumBridge name;
    private String value;

    CompanySysAuthTypeEnum(MultiLangEnumBridge name, String value) {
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

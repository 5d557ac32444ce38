/*
 * Holds the single financial-institution category, clearinghouse; getName resolves its localized
 * label on every call and getValue returns the lowercase code.
 */
package kd.tmc.fbp.common.enums;

/**
 * 金融机构类别
 */
public enum FinOrgTypeEnum {
    CLEARINGHOUSE(new MultiLangEnumBridge("结算中心", "FinOrgTypeEnum_0", "tmc-fbp-common"), "clearinghouse");

    private MultiLangEnumBridge name;
    private String value;

    FinOrgTypeEnum(MultiLangEnumBridge name, String value) {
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

package kd.tmc.fbp.common.enums;

/**
 * 单据来源
 */
public enum BillSourceEnum {
    /**
     * Holds the manual-entry bill source, stored as "hand", with a localized display name.
     */
    HAND(new MultiLangEnumBridge("手工录入", "BillSourceEnum_0", "tmc-fbp-common"), "hand");

    private MultiLangEnumBridge name;
    private String value;

    BillSourceEnum(MultiLangEnumBridge name, String value) {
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

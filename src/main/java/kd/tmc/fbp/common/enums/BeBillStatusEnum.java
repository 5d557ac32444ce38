package kd.tmc.fbp.common.enums;

/**
 * 银企交易状态
 */
public enum BeBillStatusEnum {
    /**
     * Holds the single trade-success status, stored as "TS", with a localized display name.
     */
    TS(new MultiLangEnumBridge("交易成功", "BeBillStatusEnum_0", "tmc-fbp-common"), "TS");

    private MultiLangEnumBridge name;
    private String value;

    BeBillStatusEnum(MultiLangEnumBridge name, String value) {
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

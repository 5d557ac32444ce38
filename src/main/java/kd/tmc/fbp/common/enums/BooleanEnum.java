/*
 * Maps yes and no to the stored strings "1" and "0". getValue returns the string, not a boolean,
 * so callers compare text.
 */
package kd.tmc.fbp.common.enums;

/**
 * 是否
 */
public enum BooleanEnum {
    TRUE(new MultiLangEnumBridge("是", "BooleanEnum_0", "tmc-fbp-common"), "1"),
    FALSE(new MultiLangEnumBridge("否", "BooleanEnum_1", "tmc-fbp-common"), "0");

    private MultiLangEnumBridge name;
    private String value;

    BooleanEnum(MultiLangEnumBridge name, String value) {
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

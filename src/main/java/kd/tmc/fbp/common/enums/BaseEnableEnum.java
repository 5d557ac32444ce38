/*
 * Holds the single usable status of base data, stored as "1", with a display name localized on
 * each getName call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 基础资料使用状态
 */
public enum BaseEnableEnum {
    ENABLE(new MultiLangEnumBridge("可用", "BaseEnableEnum_0", "tmc-fbp-common"), "1");

    private MultiLangEnumBridge name;
    private String value;

    BaseEnableEnum(MultiLangEnumBridge name, String value) {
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

/*
 * Holds the single yield-curve type, the reference curve, whose code equals its constant name;
 * getName resolves its localized label on every call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 收益率曲线类型
 */
public enum YieldTypeEnum {
    ref(new MultiLangEnumBridge("参考曲线", "YieldTypeEnum_0", "tmc-fbp-common"), "ref");

    private MultiLangEnumBridge name;
    private String value;

    YieldTypeEnum(MultiLangEnumBridge name, String value) {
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

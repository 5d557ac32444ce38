/*
 * Lists the two amortization methods, effective interest and straight line, each pairing a
 * lowercase code from getValue with a localized label that getName resolves on every call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 分摊方式
 */
public enum ShareTypeEnum {
    INTEREST(new MultiLangEnumBridge("实际利率法", "ShareTypeEnum_0", "tmc-fbp-common"), "interest"),
    STRAIGHT(new MultiLangEnumBridge("直线法", "ShareTypeEnum_1", "tmc-fbp-common"), "straight");

    private MultiLangEnumBridge name;
    private String value;

    ShareTypeEnum(MultiLangEnumBridge name, String value) {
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

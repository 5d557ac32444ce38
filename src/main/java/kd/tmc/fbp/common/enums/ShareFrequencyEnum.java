/*
 * Lists five amortization frequencies, from daily to yearly, each with a lowercase code and a
 * localized label; getEnum turns a stored code back into a constant.
 */
package kd.tmc.fbp.common.enums;

/**
 * 分摊频率
 */
public enum ShareFrequencyEnum {
    DAY(new MultiLangEnumBridge("按日", "ShareFrequencyEnum_0", "tmc-fbp-common"), "day"),
    MONTH(new MultiLangEnumBridge("按月", "ShareFrequencyEnum_1", "tmc-fbp-common"), "month"),
    QUARTER(new MultiLangEnumBridge("按季", "ShareFrequencyEnum_2", "tmc-fbp-common"), "quarter"),
    HALFYEAR(new MultiLangEnumBridge("按半年", "ShareFrequencyEnum_3", "tmc-fbp-common"), "halfyear"),
    YEAR(new MultiLangEnumBridge("按年", "ShareFrequencyEnum_4", "tmc-fbp-common"), "year");

    private MultiLangEnumBridge name;
    private String value;

    ShareFrequencyEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /** 按编码取枚举，未知时返回 null */
    public static ShareFrequencyEnum getEnum(String value) {
        // A linear scan that compares value with each code by equals, so matching is
        // case-sensitive: month returns MONTH, while MONTH, null or any unknown text returns null.
        for (ShareFrequencyEnum e : ShareFrequencyEnum.values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}

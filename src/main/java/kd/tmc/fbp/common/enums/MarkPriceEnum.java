/*
 * Defines the pricing elements (open, close, continuous, high, low, average and a specific time
 * point), each pairing a localized label with a string code equal to the constant's own name. The
 * static getName turns a stored code back into the label in the current language.
 */
package kd.tmc.fbp.common.enums;

/**
 * 
 * 计价要素
 */
public enum MarkPriceEnum {
    begin_price(new MultiLangEnumBridge("开盘价", "MarkPriceEnum_0", "tmc-fbp-common"), "begin_price"),
    end_price(new MultiLangEnumBridge("收盘价", "MarkPriceEnum_1", "tmc-fbp-common"), "end_price"),
    ctu_price(new MultiLangEnumBridge("连续价", "MarkPriceEnum_2", "tmc-fbp-common"), "ctu_price"),
    max_price(new MultiLangEnumBridge("最高价", "MarkPriceEnum_3", "tmc-fbp-common"), "max_price"),
    min_price(new MultiLangEnumBridge("最低价", "MarkPriceEnum_4", "tmc-fbp-common"), "min_price"),
    avg_price(new MultiLangEnumBridge("均价", "MarkPriceEnum_5", "tmc-fbp-common"), "avg_price"),
    spec_point(new MultiLangEnumBridge("具体时间点", "MarkPriceEnum_6", "tmc-fbp-common"), "spec_point");

    private MultiLangEnumBridge name;
    private String value;

    MarkPriceEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Walks all constants with no early exit and keeps the label of the matching code; returns
     * null for an unknown or null code.
     */
    public static String getName(String value) {
        String name = null;
        for (MarkPriceEnum markPrice : MarkPriceEnum.values()) {
            if (markPrice.getValue().equals(value)) {
                name = markPrice.getName();
            }
        }
        return name;
    }

}

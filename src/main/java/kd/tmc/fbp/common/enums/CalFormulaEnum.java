/*
 * Lists the two operations of a balance model formula, stored as "add" and "subtract". Nothing
 * here applies them, so callers map the value to the arithmetic.
 */
package kd.tmc.fbp.common.enums;

/**
 * 余额模型计算公式的运算
 */
public enum CalFormulaEnum {
    ADD(new MultiLangEnumBridge("加", "CalFormulaEnum_0", "tmc-fbp-common"), "add"),
    SUBTRACT(new MultiLangEnumBridge("减", "CalFormulaEnum_1", "tmc-fbp-common"), "subtract");

    private MultiLangEnumBridge name;
    private String value;

    CalFormulaEnum(MultiLangEnumBridge name, String value) {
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

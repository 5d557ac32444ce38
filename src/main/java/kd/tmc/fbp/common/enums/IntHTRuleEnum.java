/*
 * Lists the four head/tail inclusion rules, one for each combination of including or excluding the
 * head and the tail; getName resolves each localized label through MultiLangEnumBridge on every
 * call, and getValue returns the code.
 */
package kd.tmc.fbp.common.enums;

/**
 * 包头包尾规则，存储值即常量名
 */
public enum IntHTRuleEnum {
    headnotail(new MultiLangEnumBridge("包头不包尾", "IntHTRuleEnum_0", "tmc-fbp-common"), "headnotail"),
    noheadnotail(new MultiLangEnumBridge("不包头不包尾", "IntHTRuleEnum_1", "tmc-fbp-common"), "noheadnotail"),
    noheadtail(new MultiLangEnumBridge("不包头包尾", "IntHTRuleEnum_2", "tmc-fbp-common"), "noheadtail"),
    headtail(new MultiLangEnumBridge("包头包尾", "IntHTRuleEnum_3", "tmc-fbp-common"), "headtail");

    private MultiLangEnumBridge name;
    private String value;

    IntHTRuleEnum(MultiLangEnumBridge name, String value) {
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

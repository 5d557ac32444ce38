/*
 * Lists the field kinds a change record can hold, each coded as one letter: Z base data, M
 * multi-select base data, D date, B boolean, S text, A attachment. There is no lookup from a
 * letter back to a constant, so callers compare getValue themselves.
 */
package kd.tmc.fbp.common.enums;

/**
 * 变更记录的字段类型
 */
public enum ChangeInfoTypeEnum {
    BASEDATA(new MultiLangEnumBridge("基础资料", "ChangeInfoTypeEnum_0", "tmc-fbp-common"), "Z"),
    MULBASEDATA(new MultiLangEnumBridge("多选基础资料", "ChangeInfoTypeEnum_1", "tmc-fbp-common"), "M"),
    DATE(new MultiLangEnumBridge("日期", "ChangeInfoTypeEnum_2", "tmc-fbp-common"), "D"),
    BOOLEAN(new MultiLangEnumBridge("布尔", "ChangeInfoTypeEnum_3", "tmc-fbp-common"), "B"),
    STRING(new MultiLangEnumBridge("文本", "ChangeInfoTypeEnum_4", "tmc-fbp-common"), "S"),
    ATTACHMENT(new MultiLangEnumBridge("附件", "ChangeInfoTypeEnum_5", "tmc-fbp-common"), "A");

    private MultiLangEnumBridge name;
    private String value;

    ChangeInfoTypeEnum(MultiLangEnumBridge name, String value) {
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

/*
 * Lists three kinds of value a yield curve can return: discount factor, zero rate and forward
 * rate. getValue returns a code equal to the constant name, and getName resolves the localized
 * label on every call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 收益率曲线返回值类型
 */
public enum ReturnValTypeEnum {
    df(new MultiLangEnumBridge("折现因子", "ReturnValTypeEnum_0", "tmc-fbp-common"), "df"),
    rate(new MultiLangEnumBridge("零息利率", "ReturnValTypeEnum_1", "tmc-fbp-common"), "rate"),
    furrate(new MultiLangEnumBridge("远期利率", "ReturnValTypeEnum_2", "tmc-fbp-common"), "furrate");

    private MultiLangEnumBridge name;
    private String value;

    ReturnValTypeEnum(MultiLangEnumBridge name, String value) {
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

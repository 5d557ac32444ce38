/*
 * Lists two exchange-rate value methods; each constant pairs a localized label, resolved by
 * getName on every call, with a stored code equal to its constant name.
 */
package kd.tmc.fbp.common.enums;

/**
 * 汇率取值方式
 */
public enum ExchangeRateMethodEnum {
    stepup(new MultiLangEnumBridge("阶梯取值", "ExchangeRateMethodEnum_0", "tmc-fbp-common"), "stepup"),
    stepupandrandom(new MultiLangEnumBridge("阶梯及随机取值", "ExchangeRateMethodEnum_1", "tmc-fbp-common"), "stepupandrandom");

    private MultiLangEnumBridge name;
    private String value;

    ExchangeRateMethodEnum(MultiLangEnumBridge name, String value) {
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

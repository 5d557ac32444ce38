/*
 * Lists the two trade directions, buy and sell, whose codes equal the constant names; getName
 * resolves each localized label through MultiLangEnumBridge every time it is called.
 */
package kd.tmc.fbp.common.enums;

/**
 * 交易方向
 */
public enum TradeDirectionEnum {
    buy(new MultiLangEnumBridge("买入", "TradeDirectionEnum_0", "tmc-fbp-common"), "buy"),
    sell(new MultiLangEnumBridge("卖出", "TradeDirectionEnum_1", "tmc-fbp-common"), "sell");

    private MultiLangEnumBridge name;
    private String value;

    TradeDirectionEnum(MultiLangEnumBridge name, String value) {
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

/*
 * Defines the two option directions, call and put, each pairing a localized label with a code
 * equal to its constant name; no lookup by code is provided.
 */
package kd.tmc.fbp.common.enums;

/**
 * 期权交易方式
 */
public enum OptionsTradeTypeEnum {

	call(new MultiLangEnumBridge("看涨", "OptionsTradeTypeEnum_0", "tmc-fbp-common"), "call"),
    put(new MultiLangEnumBridge("看跌", "OptionsTradeTypeEnum_1", "tmc-fbp-common"), "put");
	
	private MultiLangEnumBridge name;
    private String value;

    OptionsTradeTypeEnum(MultiLangEnumBridge name, String value) {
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

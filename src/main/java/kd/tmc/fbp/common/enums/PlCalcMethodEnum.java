/*
 * Defines the two profit-and-loss calculation methods, exchange-rate netting and current-value
 * netting, each carrying only a lowercase string code.
 */
package kd.tmc.fbp.common.enums;

public enum PlCalcMethodEnum {
    EXCHANGE_RATE_NETTING("exchange_rate_netting"), CURRENT_VALUE_NETTING("current_value_netting");

    PlCalcMethodEnum(String value) {
        this.value = value;
    }

    private String value;

    public String getValue() {
        return value;
    }
}

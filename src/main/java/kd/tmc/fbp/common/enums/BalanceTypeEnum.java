/*
 * Lists the balance fetch types with localized names and lowercase stored values; IS_BALANCE_BOOK
 * stores "isbalancebook". There is no lookup by value, so callers compare getValue() themselves.
 */
package kd.tmc.fbp.common.enums;

/**
 * 余额取数类型
 */
public enum BalanceTypeEnum {
    BOOK(new MultiLangEnumBridge("账面余额", "BalanceTypeEnum_0", "tmc-fbp-common"), "book"),
    BALANCE(new MultiLangEnumBridge("余额表余额", "BalanceTypeEnum_1", "tmc-fbp-common"), "balance"),
    IS_BALANCE_BOOK(new MultiLangEnumBridge("按账户类型取余额表或账面余额", "BalanceTypeEnum_2", "tmc-fbp-common"), "isbalancebook");

    private MultiLangEnumBridge name;
    private String value;

    BalanceTypeEnum(MultiLangEnumBridge name, String value) {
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

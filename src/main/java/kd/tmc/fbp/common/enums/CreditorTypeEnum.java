/*
 * Lists creditor kinds: banks, non-bank financial institutions and trading partners, stored as
 * "bank", "finorg" and "custom" with localized display names.
 */
package kd.tmc.fbp.common.enums;

/**
 * 债权人类型
 */
public enum CreditorTypeEnum {
    BANK(new MultiLangEnumBridge("银行", "CreditorTypeEnum_0", "tmc-fbp-common"), "bank"),
    FINORG(new MultiLangEnumBridge("非银金融机构", "CreditorTypeEnum_1", "tmc-fbp-common"), "finorg"),
    CUSTOM(new MultiLangEnumBridge("往来单位", "CreditorTypeEnum_2", "tmc-fbp-common"), "custom");

    private MultiLangEnumBridge name;
    private String value;

    CreditorTypeEnum(MultiLangEnumBridge name, String value) {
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

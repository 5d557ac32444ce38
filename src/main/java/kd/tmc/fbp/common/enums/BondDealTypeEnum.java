/*
 * Lists the two bond deal kinds, swap and bond, whose stored values equal their constant names.
 */
package kd.tmc.fbp.common.enums;

/**
 * 债券交易品种：互换按期限，现券按到期日
 */
public enum BondDealTypeEnum {
    swap(new MultiLangEnumBridge("互换", "BondDealTypeEnum_0", "tmc-fbp-common"), "swap"),
    bond(new MultiLangEnumBridge("现券", "BondDealTypeEnum_1", "tmc-fbp-common"), "bond");

    private MultiLangEnumBridge name;
    private String value;

    BondDealTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /** 是否互换 */
    public static boolean isSwap(String value) {
        // Calls equals on the constant's value, so a null argument returns false instead of
        // throwing, and the match is case-sensitive.
        return BondDealTypeEnum.swap.getValue().equals(value);
    }

    /** 是否现券 */
    public static boolean isBond(String value) {
        // Same rule as isSwap: null or differently cased input returns false.
        return BondDealTypeEnum.bond.getValue().equals(value);
    }
}

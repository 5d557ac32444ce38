/*
 * Lists five financial instruments with mixed-case codes and localized labels. Four static checks
 * test a raw code against Bond, FRA, Future or Swap without converting it to an enum; Cash has no
 * such check.
 */
package kd.tmc.fbp.common.enums;

/**
 * 金融工具，存储值即常量名
 */
public enum TradeToolEnum {
    Cash(new MultiLangEnumBridge("拆借", "TradeToolEnum_0", "tmc-fbp-common"), "Cash"),
    Future(new MultiLangEnumBridge("期货", "TradeToolEnum_1", "tmc-fbp-common"), "Future"),
    FRA(new MultiLangEnumBridge("远期利率协议", "TradeToolEnum_2", "tmc-fbp-common"), "FRA"),
    Swap(new MultiLangEnumBridge("互换", "TradeToolEnum_3", "tmc-fbp-common"), "Swap"),
    Bond(new MultiLangEnumBridge("债券", "TradeToolEnum_4", "tmc-fbp-common"), "Bond");

    private MultiLangEnumBridge name;
    private String value;

    TradeToolEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /** 是否债券 */
    public static boolean isBond(String value) {
        // Calls equals on the constant's code, not on value, so a null value returns false instead
        // of throwing; matching is case-sensitive, so bond or BOND also returns false.
        return TradeToolEnum.Bond.getValue().equals(value);
    }

    /** 是否远期利率协议 */
    public static boolean isFra(String value) {
        return TradeToolEnum.FRA.getValue().equals(value);
    }

    /** 是否期货 */
    public static boolean isFuture(String value) {
        return TradeToolEnum.Future.getValue().equals(value);
    }

    /** 是否互换 */
    public static boolean isSwap(String value) {
        return TradeToolEnum.Swap.getValue().equals(value);
    }
}

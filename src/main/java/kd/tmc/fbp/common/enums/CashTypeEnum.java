/*
 * Lists cash categories, each with localized text and a number from 1 to 6 in declaration order.
 * The number is separate from the ordinal, which starts at 0, so ACCOUNT has ordinal 0 but number
 * 1.
 */
package kd.tmc.fbp.common.enums;

/**
 * 资金类别：显示文本与排序编号
 */
public enum CashTypeEnum {
    ACCOUNT(new MultiLangEnumBridge("活期存款", "CashTypeEnum_0", "tmc-fbp-common"), 1),
    NOTICE(new MultiLangEnumBridge("通知存款", "CashTypeEnum_1", "tmc-fbp-common"), 2),
    FIX(new MultiLangEnumBridge("定期存款", "CashTypeEnum_2", "tmc-fbp-common"), 3),
    STRUCT(new MultiLangEnumBridge("结构性存款", "CashTypeEnum_3", "tmc-fbp-common"), 4),
    HUGE(new MultiLangEnumBridge("大额存单", "CashTypeEnum_4", "tmc-fbp-common"), 5),
    FINANCE(new MultiLangEnumBridge("理财产品", "CashTypeEnum_5", "tmc-fbp-common"), 6);

    private MultiLangEnumBridge text;
    private int number;

    CashTypeEnum(MultiLangEnumBridge text, int number) {
        this.text = text;
        this.number = number;
    }

    /**
     * Loads the localized text on every call rather than caching it.
     */
    public String getText() {
        return this.text.loadKDString();
    }

    public int getNumber() {
        return this.number;
    }
}

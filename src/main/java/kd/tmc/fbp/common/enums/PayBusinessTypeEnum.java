/*
 * Defines the digital-currency payment business types. Each type carries a localized label, its
 * own code, and a sub-business-type code used for the payment. The static helpers resolve a stored
 * code to either the sub-type or the label.
 */
package kd.tmc.fbp.common.enums;

/**
 * 
 * 数币支付业务类型
 */
public enum PayBusinessTypeEnum {

    WALLETUP(new MultiLangEnumBridge("数币充值", "PayBusinessTypeEnum_0", "tmc-fbp-common"), "walletup", "recharge"),
    WALLETESSAY(new MultiLangEnumBridge("数币存现", "PayBusinessTypeEnum_1", "tmc-fbp-common"), "walletessay", "withdrawal"),
    WALLETTRANSFER(new MultiLangEnumBridge("数币转账", "PayBusinessTypeEnum_2", "tmc-fbp-common"), "wallettransfer","pay");

    private MultiLangEnumBridge name;
    private String value;
    //支付业务子类型
    private String subBizType;

    /**
     * The third argument is the payment sub-business type, e.g. WALLETUP maps to "recharge" and
     * WALLETESSAY to "withdrawal".
     */
    PayBusinessTypeEnum(MultiLangEnumBridge name, String value, String subBizType) {
        this.name = name;
        this.value = value;
        this.subBizType = subBizType;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }
    public String getSubBizType() {
        return this.subBizType;
    }

    /**
     * Maps a business code straight to its sub-type, e.g. "wallettransfer" gives "pay"; returns
     * null for an unknown or null code.
     */
    public static String getSubBizType(String value) {
        String subBizType = null;
        for (PayBusinessTypeEnum type : PayBusinessTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                subBizType = type.getSubBizType();
                break;
            }
        }
        return subBizType;
    }

    /**
     * Returns the localized label for the first matching code, or null when none matches.
     */
    public static String getName(String value) {
        String name = null;
        for (PayBusinessTypeEnum type : PayBusinessTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.getName();
                break;
            }
        }
        return name;
    }

}

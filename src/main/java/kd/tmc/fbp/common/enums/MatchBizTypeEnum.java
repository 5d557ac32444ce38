/*
 * Lists the business document types that take part in matching. Each type carries a localized
 * label, a string code, a numeric record string and the property path of its bank check flag. Both
 * static lookups take the string code: getName returns the label and getMatchBizTypeEnum returns
 * the constant. Either returns null when no code matches.
 */
package kd.tmc.fbp.common.enums;

/**
 * 匹配对象业务类型
 */
public enum MatchBizTypeEnum {
    /**
     * The last argument is the property path of the bank check flag; REC and PAY use a bare field
     * name, while AGENTPAY, TRANSUP and TRANSDOWN use a dotted path with an entry prefix.
     */
    REC(new MultiLangEnumBridge("收款单", "MatchBizTypeEnum_0", "tmc-fbp-common"), "rec", "1", "bankcheckflag"),
    PAY(new MultiLangEnumBridge("付款单", "MatchBizTypeEnum_1", "tmc-fbp-common"), "pay", "2", "bankcheckflag"),
    AGENTPAY(new MultiLangEnumBridge("代发单", "MatchBizTypeEnum_2", "tmc-fbp-common"), "agentpay", "3", "entry.e_bankcheckflag"),
    TRANSUP(new MultiLangEnumBridge("上划单", "MatchBizTypeEnum_3", "tmc-fbp-common"), "transup", "4", "entrys.bankcheckflag"),
    TRANSDOWN(new MultiLangEnumBridge("下拨单", "MatchBizTypeEnum_4", "tmc-fbp-common"), "transdown", "5", "entrys.bankcheckflag"),
    TRANSHANDLE(new MultiLangEnumBridge("付款交易处理单", "MatchBizTypeEnum_5", "tmc-fbp-common"), "transhandle", "6", "beibankcheckflag"),
    EXCHANGE(new MultiLangEnumBridge("外币兑换单", "MatchBizTypeEnum_6", "tmc-fbp-common"), "exchange", "7", "buybankcheckflag");
    private MultiLangEnumBridge name;
    private String value;
    /**
     * Record strings run "1" to "7" in declaration order, separate from the text code in value.
     */
    private String record;
    private String bankCheckFlagProp;

    MatchBizTypeEnum(MultiLangEnumBridge name, String value, String record, String bankCheckFlagProp) {
        this.name = name;
        this.value = value;
        this.record = record;
        this.bankCheckFlagProp = bankCheckFlagProp;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    public String getRecord() {
        return this.record;
    }

    public String getBankCheckFlagProp() {
        return bankCheckFlagProp;
    }

    /**
     * Returns the localized label of the first constant whose code equals the argument, e.g.
     * "agentpay" resolves to the AGENTPAY label; null when none matches.
     */
    public static String getName(String value) {
        String name = null;
        for (MatchBizTypeEnum type : MatchBizTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.getName();
                break;
            }
        }
        return name;
    }

    /**
     * Returns the constant itself rather than its label, so callers can read getRecord or
     * getBankCheckFlagProp; null for an unknown code.
     */
    public static MatchBizTypeEnum getMatchBizTypeEnum(String value) {
        for (MatchBizTypeEnum type : MatchBizTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}

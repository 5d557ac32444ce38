/*
 * Defines the match statuses, each a localized label with a single-digit string code. getName
 * turns a stored code back into the label.
 */
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {
    /**
     * The codes do not follow declaration order: matched is "1", unmatched "0", partial "2",
     * exception "3", and no-match-needed "8".
     */
    SMARTMATCH(new MultiLangEnumBridge("已匹配", "MatchStatusEnum_0", "tmc-fbp-common"), "1"), UNSMARTMATCH(new MultiLangEnumBridge("未匹配", "MatchStatusEnum_1", "tmc-fbp-common"), "0"),
    PARTMATCH(new MultiLangEnumBridge("部分匹配", "MatchStatusEnum_2", "tmc-fbp-common"), "2"), MATCHEXCEPTION(new MultiLangEnumBridge("匹配异常", "MatchStatusEnum_3", "tmc-fbp-common"), "3"),
    NONEEDMATCH(new MultiLangEnumBridge("无需匹配", "MatchStatusEnum_4", "tmc-fbp-common"), "8");


    private MultiLangEnumBridge name;
    private String value;

    MatchStatusEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Compares the code as a string, so "1" finds SMARTMATCH but " 1" or "01" return null.
     */
    public static String getName(String value) {
        String name = null;
        for (MatchStatusEnum type : MatchStatusEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.getName();
                break;
            }
        }
        return name;
    }
}

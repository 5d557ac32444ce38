/*
 * Lists the comparison operators available to a smart reconciliation scheme, each with a localized
 * label and a lowercase string code. getName maps a stored code back to its label.
 */
package kd.tmc.fbp.common.enums;

/**
 * 智能对账方案操作符
 */
public enum MatchPlanEnum {
    EQUALS(new MultiLangEnumBridge("等于", "MatchPlanEnum_0", "tmc-fbp-common"), "equals"),
    /**
     * The three fuzzy operators differ only in direction: per their labels, LIKE means the left
     * side contains the right, LIKERIGHT the reverse, and LIKEBOTH either way.
     */
    LIKE(new MultiLangEnumBridge("模糊匹配(左包含右)", "MatchPlanEnum_1", "tmc-fbp-common"), "like"),
    DIFF(new MultiLangEnumBridge("相差小于", "MatchPlanEnum_2", "tmc-fbp-common"), "diff"),
    LIKERIGHT(new MultiLangEnumBridge("模糊匹配(右包含左)", "MatchPlanEnum_3", "tmc-fbp-common"), "likeright"),
    LIKEBOTH(new MultiLangEnumBridge("模糊匹配(双向)", "MatchPlanEnum_4", "tmc-fbp-common"), "likeboth"),
    CONTAIN(new MultiLangEnumBridge("包含", "MatchPlanEnum_5", "tmc-fbp-common"), "contain");

    private MultiLangEnumBridge name;
    private String value;

    MatchPlanEnum(MultiLangEnumBridge name, String value) {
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
     * Returns the label of the first constant whose code matches, or null for an unknown or null
     * code.
     */
    public static String getName(String value) {
        String name = null;
        for (MatchPlanEnum type : MatchPlanEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.getName();
                break;
            }
        }
        return name;
    }
}

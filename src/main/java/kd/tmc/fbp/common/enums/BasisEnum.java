/*
 * Lists the day-count bases for interest, each with a display label and a stored value that
 * matches the constant name. getEnum maps a stored value back to its constant by a linear scan
 * over values(). getName loads the label through MultiLangEnumBridge on each call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 计息基础，存储值即常量名
 */
public enum BasisEnum {
    Actual_actual(new MultiLangEnumBridge("Actual/Actual", "BasisEnum_0", "tmc-fbp-common"), "Actual_actual"),
    ISDA_Actual_365(new MultiLangEnumBridge("Actual/365(ISDA)", "BasisEnum_1", "tmc-fbp-common"), "ISDA_Actual_365"),
    Actual_360(new MultiLangEnumBridge("Actual/360", "BasisEnum_2", "tmc-fbp-common"), "Actual_360"),
    BMA_30_360(new MultiLangEnumBridge("30/360(BMA)", "BasisEnum_3", "tmc-fbp-common"), "BMA_30_360"),
    ISDA_30_360(new MultiLangEnumBridge("30/360(ISDA)", "BasisEnum_4", "tmc-fbp-common"), "ISDA_30_360"),
    /**
     * The stored value is the constant name DEP_30_360, even though the label reads days/360 for
     * deposits, so code that keys on the value sees DEP_30_360.
     */
    DEP_30_360(new MultiLangEnumBridge("天数/360(存款)", "BasisEnum_5", "tmc-fbp-common"), "DEP_30_360"),
    SIA_30_360(new MultiLangEnumBridge("30/360(SIA)", "BasisEnum_6", "tmc-fbp-common"), "SIA_30_360"),
    European_30_360(new MultiLangEnumBridge("30E/360", "BasisEnum_7", "tmc-fbp-common"), "European_30_360"),
    ICMA_30_360(new MultiLangEnumBridge("30/360(ICMA)", "BasisEnum_8", "tmc-fbp-common"), "ICMA_30_360"),
    ICMA_Actual_360(new MultiLangEnumBridge("Actual/360(ICMA)", "BasisEnum_9", "tmc-fbp-common"), "ICMA_Actual_360"),
    Actual_365(new MultiLangEnumBridge("Actual/365(Fixed)", "BasisEnum_10", "tmc-fbp-common"), "Actual_365"),
    Japanese_Actual_365(new MultiLangEnumBridge("Actual/365(JPY)", "BasisEnum_11", "tmc-fbp-common"), "Japanese_Actual_365"),
    ICMA_Actual_365(new MultiLangEnumBridge("Actual/365(ICMA)", "BasisEnum_12", "tmc-fbp-common"), "ICMA_Actual_365"),
    BUS_252(new MultiLangEnumBridge("BUS/252", "BasisEnum_13", "tmc-fbp-common"), "BUS_252"),
    ICMA_Actual_actual(new MultiLangEnumBridge("Actual/Actual(ICMA)", "BasisEnum_14", "tmc-fbp-common"), "ICMA_Actual_actual");

    private MultiLangEnumBridge name;
    private String value;

    BasisEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /** 按存储值取枚举，未知时返回 null */
    public static BasisEnum getEnum(String value) {
        // Example: getEnum("Actual_360") returns Actual_360, while "actual_360" returns null
        // because equals is case-sensitive. A null argument also returns null without throwing,
        // since equals is called on the constant's value.
        for (BasisEnum e : BasisEnum.values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}

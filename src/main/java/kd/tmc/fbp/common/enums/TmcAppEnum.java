/*
 * Lists two applications, each with a localized label and a lowercase code; getName resolves the
 * label on every call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 资金云应用，应用编码同时作为应用 id
 */
public enum TmcAppEnum {
    TMC(new MultiLangEnumBridge("资金云", "TmcAppEnum_0", "tmc-fbp-common"), "tmc"),
    FCS(new MultiLangEnumBridge("资金公共设置", "TmcAppEnum_1", "tmc-fbp-common"), "fcs");

    private MultiLangEnumBridge name;
    private String value;

    TmcAppEnum(MultiLangEnumBridge name, String value) {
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
     * Returns the same field as getValue, so the id and the code of an app are always identical.
     */
    public String getId() {
        return this.value;
    }
}

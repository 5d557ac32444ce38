/*
 * Lists three margin-release types: demand (current), early settlement and settlement at maturity.
 * Each constant pairs a lowercase code, returned by getValue, with a localized label that getName
 * loads through MultiLangEnumBridge on every call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 保证金释放类型
 */
public enum SuretyReleaseTypeEnum {
    CURRENT(new MultiLangEnumBridge("活期", "SuretyReleaseTypeEnum_0", "tmc-fbp-common"), "current"),
    INADVANCE(new MultiLangEnumBridge("提前结清", "SuretyReleaseTypeEnum_1", "tmc-fbp-common"), "inadvance"),
    EXPIRE(new MultiLangEnumBridge("到期结清", "SuretyReleaseTypeEnum_2", "tmc-fbp-common"), "expire");

    private MultiLangEnumBridge name;
    private String value;

    SuretyReleaseTypeEnum(MultiLangEnumBridge name, String value) {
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

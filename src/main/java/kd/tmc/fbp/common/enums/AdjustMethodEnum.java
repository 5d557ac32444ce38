/*
 * Lists the four ways to move a date onto a working day. Each has a display name loaded through
 * MultiLangEnumBridge and a stored value equal to the constant's name. getName loads the localized
 * text again on every call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 工作日调整方式
 */
public enum AdjustMethodEnum {
    forward(new MultiLangEnumBridge("下一工作日", "AdjustMethodEnum_0", "tmc-fbp-common"), "forward"),
    ad_forward(new MultiLangEnumBridge("经调整的下一工作日", "AdjustMethodEnum_1", "tmc-fbp-common"), "ad_forward"),
    backward(new MultiLangEnumBridge("上一工作日", "AdjustMethodEnum_2", "tmc-fbp-common"), "backward"),
    ad_backward(new MultiLangEnumBridge("经调整的上一工作日", "AdjustMethodEnum_3", "tmc-fbp-common"), "ad_backward");

    private MultiLangEnumBridge name;
    private String value;

    AdjustMethodEnum(MultiLangEnumBridge name, String value) {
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

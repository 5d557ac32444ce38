/*
 * Holds one enablement state, started; getValue returns its lowercase code and getName loads the
 * localized label through MultiLangEnumBridge on each call.
 */
package kd.tmc.fbp.common.enums;

/**
 * 启用状态
 */
public enum UseStatusEnum {
    STARTED(new MultiLangEnumBridge("已启用", "UseStatusEnum_0", "tmc-fbp-common"), "started");

    private MultiLangEnumBridge name;
    private String value;

    UseStatusEnum(MultiLangEnumBridge name, String value) {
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

/*
 * Lists the three guarantee-occupation states: guaranteeing, settled and relieved. getValue gives
 * each lowercase code, while getName resolves the localized label through MultiLangEnumBridge each
 * time it is called.
 */
package kd.tmc.fbp.common.enums;

/**
 * 担保占用状态
 */
public enum GuaUseStatusEnum {
    GUARANTEEING(new MultiLangEnumBridge("担保中", "GuaUseStatusEnum_0", "tmc-fbp-common"), "guaranteeing"),
    SETTLED(new MultiLangEnumBridge("已结清", "GuaUseStatusEnum_1", "tmc-fbp-common"), "settled"),
    RELIEVED(new MultiLangEnumBridge("已解除", "GuaUseStatusEnum_2", "tmc-fbp-common"), "relieved");

    private MultiLangEnumBridge name;
    private String value;

    GuaUseStatusEnum(MultiLangEnumBridge name, String value) {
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

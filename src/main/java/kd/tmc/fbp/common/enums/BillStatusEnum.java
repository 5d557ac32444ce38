/*
 * Lists bill statuses, stored as the single letters A to D in the order saved, submitted, audited
 * and paying. getValue returns the letter, not the ordinal, so the letters are what get compared
 * and persisted.
 */
package kd.tmc.fbp.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    SAVE(new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "tmc-fbp-common"), "A"),
    SUBMIT(new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "tmc-fbp-common"), "B"),
    AUDIT(new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "tmc-fbp-common"), "C"),
    PAYING(new MultiLangEnumBridge("付款中", "BillStatusEnum_3", "tmc-fbp-common"), "D");

    private MultiLangEnumBridge name;
    private String value;

    BillStatusEnum(MultiLangEnumBridge name, String value) {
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

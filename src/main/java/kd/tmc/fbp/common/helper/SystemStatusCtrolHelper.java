/*
 * Reads the exchange-rate table reference from an organization's cash system control record, and
 * gives null when the organization has no such record.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 出纳系统控制（现金管理初始化）信息
 */
public class SystemStatusCtrolHelper {

    /** 组织的现金管理初始化中设置的标准汇率表（bd_exratetable），无则返回 null */
    public static DynamicObject getStandardExRateTable(Long orgId) {
        DynamicObject cashInit = TmcBusinessBaseHelper.getSystemStatusCtrol(orgId);
        return cashInit == null ? null : cashInit.getDynamicObject("exratetable");
    }
}

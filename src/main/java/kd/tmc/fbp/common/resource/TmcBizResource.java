/*
 * Returns the localized missing-exchange-rate template from the platform's ResManager, with its
 * three %s slots left for the caller to fill.
 */
package kd.tmc.fbp.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金云公共提示文本
 */
public class TmcBizResource {

    /** 参数依次为组织、原币、目标币的名称 */
    public static String getReportExChangeRate() {
        return ResManager.loadKDString("组织“%s”未找到币种“%s”到“%s”的汇率。", "TmcBizResource_0", "tmc-fbp-common");
    }
}

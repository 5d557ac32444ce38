/*
 * Supplies this module's error codes: a static one whose template is a bare %s, and four instance
 * methods that each build a new ErrorCode and load its localized template through ResManager at
 * call time. Templates hold %s or positional %1$s to %3$s placeholders for arguments.
 */
package kd.tmc.fbp.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 资金云公共错误码
 */
public class TmcErrorCode {

    /** 通用错误，消息即参数 */
    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");

    public ErrorCode NOT_PERMORG() {
        return new ErrorCode("tmc.notpermorg",
                ResManager.loadKDString("当前用户没有有权限的资金组织。", "TmcErrorCode_0", "tmc-fbp-common"));
    }

    public ErrorCode HASNOPERM() {
        return new ErrorCode("tmc.hasnoperm",
                ResManager.loadKDString("用户在组织“%1$s”下没有“%2$s”的“%3$s”权限。", "TmcErrorCode_1", "tmc-fbp-common"));
    }

    public ErrorCode VALUE_CANNOT_NULL() {
        return new ErrorCode("tmc.valuecannotnull",
                ResManager.loadKDString("值不能为空。", "TmcErrorCode_2", "tmc-fbp-common"));
    }

    public ErrorCode VALUE_CANNOT_NULL_NEW() {
        return new ErrorCode("tmc.valuecannotnullnew",
                ResManager.loadKDString("请填写“%s”。", "TmcErrorCode_3", "tmc-fbp-common"));
    }
}

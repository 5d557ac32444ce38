/*
 * Runs a named operation on data objects; only the save key is handled, and it goes to
 * SaveServiceHelper.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据操作
 */
public class TmcOperateServiceHelper {

    /** 执行单据操作，支持保存（save） */
    public static void execOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        // Any other key, including null, throws before anything is saved, and the message names
        // the key and the entity.
        if (!"save".equals(operationKey)) {
            throw new KDBizException("Unsupported operation " + operationKey + " on " + entityNumber);
        }
        SaveServiceHelper.save(dataEntities);
    }
}

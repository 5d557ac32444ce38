/*
 * Wraps one data object and reads field values from it by property name; each read goes to the
 * live object, so later changes show through.
 */
package kd.tmc.fbp.common.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据取值代理：读取数据包上的字段值
 */
public class ModelAgent {

    private DynamicObject dataEntity;

    public ModelAgent(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** 字段值 */
    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}

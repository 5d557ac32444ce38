package kd.tmc.fbp.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 单据取值代理：以同一方式读取数据包或界面模型上的字段值
 */
public class ModelAgent {

    private DynamicObject dataEntity;

    private IDataModel model;

    public ModelAgent(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public ModelAgent(IDataModel model) {
        this.model = model;
    }

    /** 字段值 */
    public Object getValue(String name) {
        return dataEntity != null ? dataEntity.get(name) : model.getValue(name);
    }
}

// Stand-in for the platform's kd.bos.entity.datamodel.IBillModel: a bill page's model that can take a whole new bill.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBillModel extends IDataModel {

    void push(DynamicObject dataEntity);
}

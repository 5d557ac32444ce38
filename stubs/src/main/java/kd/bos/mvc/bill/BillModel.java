// Stand-in for the platform's kd.bos.mvc.bill.BillModel: the data of one bill page.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class BillModel extends AbstractFormDataModel implements IBillModel {

    public BillModel(DynamicObject dataEntity) {
        super(dataEntity);
    }

    @Override
    public void push(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        setDataChanged(true);
    }
}

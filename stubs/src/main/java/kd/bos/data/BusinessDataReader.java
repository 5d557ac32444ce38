// Stand-in for the platform's kd.bos.data.BusinessDataReader: fills reference data of objects.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class BusinessDataReader {

    /** Resolves the references of the given objects (and of their rows) to loaded objects. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            DynamicObject object = (DynamicObject) o;
            for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
                if (p instanceof BasedataProp) {
                    object.get(p);
                } else if (((DynamicProperty) p).getItemType() != null) {
                    loadRefence(object.getDynamicObjectCollection(p).toArray(), ((DynamicProperty) p).getItemType());
                }
            }
        }
    }
}

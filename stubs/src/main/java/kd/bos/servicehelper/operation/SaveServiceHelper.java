// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes objects with their rows to H2.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    /** Inserts new objects (assigning ids) and updates existing ones; returns them. */
    public static Object[] save(DynamicObject[] dataEntities) {
        ORM.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.save(dataEntities);
    }
}

// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes matching objects from H2.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the matching objects with their rows; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(entityName, filters);
    }
}

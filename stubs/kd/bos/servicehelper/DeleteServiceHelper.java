package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's delete helper: removes the matching rows from the in-memory store.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "id", filters);
        for (DynamicObject row : rows) {
            BusinessDataServiceHelper.table(entityName).remove(row.getString("id"));
        }
        return rows.length;
    }
}

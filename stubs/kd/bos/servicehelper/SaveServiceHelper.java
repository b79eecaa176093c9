package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;

/**
 * Stand-in for the platform's save helper: puts rows into the in-memory store by id, giving an id
 * to a row that has none.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.get("id") == null) {
                row.set("id", ID.genLongId());
            }
            BusinessDataServiceHelper.table(row.getDataEntityName()).put(row.getString("id"), row);
        }
        return rows;
    }
}

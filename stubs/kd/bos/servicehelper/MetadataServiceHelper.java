package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's metadata service: entity metadata from the bos_entityobject rows of
 * the in-memory store.
 */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String number) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_entityobject", "*", new QFilter[]{new QFilter("number", "=", number)});
        if (rows.length == 0) {
            throw new IllegalArgumentException("no metadata for entity " + number);
        }
        return new MainEntityType(rows[0]);
    }
}

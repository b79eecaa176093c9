package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Stand-in for the platform's entity metadata, read from a bos_entityobject row.
 */
public class MainEntityType {

    private final DynamicObject row;

    public MainEntityType(DynamicObject row) {
        this.row = row;
    }

    public String getName() {
        return row.getString("number");
    }

    public String getDBRouteKey() {
        return row.getString("dbroute");
    }

    public String getBizAppNumber() {
        return row.getString("bizappnumber");
    }

    public boolean isDbIgnore() {
        return row.getBoolean("isdbignore");
    }

    public String getInheritPath() {
        return StringUtils.defaultString(row.getString("inheritpath"));
    }
}

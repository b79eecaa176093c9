package kd.ssc.hstc.business.taskdatasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Reads and writes the hstc_biztaskentity registrations: one task and task-history entity pair a
 * database route.
 */
public class BizTaskEntityService {

    public static final String BIZ_TASK_ENTITY = "hstc_biztaskentity";

    private static final BizTaskEntityService INSTANCE = new BizTaskEntityService();

    public static BizTaskEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObjectCollection queryBizTaskEntityByRoute(String dbRouteKey) {
        return QueryServiceHelper.query(BIZ_TASK_ENTITY, "id,number,taskentity,taskhistoryentity",
                new QFilter[]{new QFilter("dbroute", "=", dbRouteKey)});
    }

    /**
     * The bos_devportal_bizapp row of that number, or null.
     */
    public DynamicObject getBizApp(String appNumber) {
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return apps.length == 0 ? null : apps[0];
    }

    /**
     * Registers the pair under the task entity's app number and route; returns the new row's id.
     */
    public Long saveBizTaskEntity(MainEntityType taskEntityType, MainEntityType taskHisEntityType) {
        DynamicObject bizTaskEntityDy = BusinessDataServiceHelper.newDynamicObject(BIZ_TASK_ENTITY);
        bizTaskEntityDy.set("number", taskEntityType.getBizAppNumber());
        bizTaskEntityDy.set("dbroute", taskEntityType.getDBRouteKey());
        bizTaskEntityDy.set("taskentity", taskEntityType.getName());
        bizTaskEntityDy.set("taskhistoryentity", taskHisEntityType.getName());
        SaveServiceHelper.save(new DynamicObject[]{bizTaskEntityDy});
        return bizTaskEntityDy.getLong("id");
    }
}

/*
 * Resolves which registered task and task-history entity pair serves a given entity's database
 * route, and registers a new pair when none exists. queryBizTaskEntity reads the entity's route
 * key and app number from metadata and looks up registration rows by route. It then either returns
 * the chosen row's two entity numbers or reports whether the caller may create a pair.
 * saveBizTaskEntity checks the two candidate entities against each other, then hands off to its
 * overload, which takes a lock keyed by route, re-queries and saves. Every outcome, including
 * exceptions, comes back as a response map rather than being thrown.
 */
package kd.ssc.hstc.service;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.ssc.hstc.business.taskdatasync.BizTaskEntityService;
import kd.ssc.hstc.common.mservice.resp.MsResponse;

public class HSTCBizTaskEntityServiceImpl implements IHSTCBizTaskEntityService {

    private static final Log LOGGER = LogFactory.getLog(HSTCBizTaskEntityServiceImpl.class);

    /**
     * Saving requires the task entity's inherit path to contain the first id and the history
     * entity's inherit path to contain the second.
     */
    private static final String ALLOW_TASK_META_FORMDESIGNID = "47IEG6E1M0HI";
    private static final String ALLOW_TASKHIS_META_FORMDESIGNID = "47ITBG15VOWO";

    /**
     * The lock name is this prefix plus the route key, so saves for different routes never contend
     * for the same lock.
     */
    private static final String SAVE_LOCK_PREFIX = "BIZTASKENTITYLOCK_";

    /**
     * Entities on this route skip both HR-app checks in queryBizTaskEntity, so they get isCreate
     * even when their app is in neither HR app set.
     */
    private static final String DBROUTE_SECD = "secd";

    /**
     * Returns the taskentity and taskhistoryentity numbers registered for the entity's route; with
     * none registered, it returns isCreate only when the app passes the HR checks. Any exception,
     * including from the metadata lookup, becomes a 500 response.
     */
    @Override
    public Map<String, Object> queryBizTaskEntity(String entityNumber) {

        try {

            MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
            // 库路由
            final String dbRouteKey = type.getDBRouteKey();
            // 所属应用编码
            final String bizAppNumber = type.getBizAppNumber();
            // 是否是虚拟实体
            final boolean isDbIgnore = type.isDbIgnore();
            // Entities with isDbIgnore set are rejected before any registration query.
            if (isDbIgnore) {
                return MsResponse.error("500", "this entity isDbIgnore.").buildMap();
            }

            // 根据库路由查询业务实体
            DynamicObjectCollection bizTaskEntityDyColl = BizTaskEntityService.getInstance().queryBizTaskEntityByRoute(dbRouteKey);
            // With no row for this route, the app decides whether a new pair may be registered.
            if (bizTaskEntityDyColl.isEmpty()) {
                // 判断实体是不是人力云默认的实体
                // 获取应用bizapp
                DynamicObject bizDy = BizTaskEntityService.getInstance().getBizApp(bizAppNumber);
                // An app number that resolves to no app record is refused here, before the HR
                // checks.
                if (bizDy == null) {
                    return MsResponse.error("500", String.format("this entity has not biz, bizAppNumber: %s", bizAppNumber)).buildMap();
                }

                String appId = bizDy.getString("id");
                LOGGER.info("HSTCBizTaskEntityServiceImpl#queryBizTaskEntity entityNumber:{}, dbRouteKey:{}, bizAppNumber:{}, appId:{}", entityNumber, dbRouteKey, bizAppNumber, appId);

                // 判断是否有人力云默认应用
                Set<String> hrAppSet = HRAppServiceHelper.getAllHRAppIdsExceptExt();
                // Apps in getAllHRAppIdsExceptExt are refused unless the route is the exempt one.
                if (hrAppSet.contains(appId) && !StringUtils.equals(DBROUTE_SECD, dbRouteKey)) {
                    return MsResponse.error("500", "this entity is hr default app.").buildMap();
                }

                // 判断是否人力云相关应用
                Set<String> allHrAppSet = HRAppServiceHelper.getAllHRAppIds();
                // The remaining set is every HR app minus the first set; for example, with all =
                // {A, B, C} and the first set = {A, B}, only app C passes the next check.
                allHrAppSet.removeAll(hrAppSet);
                if (!allHrAppSet.contains(appId) && !StringUtils.equals(DBROUTE_SECD, dbRouteKey)) {
                    return MsResponse.error("500", "this entity is not hr entity.").buildMap();
                }

                // Code "200", an empty message and isCreate true tell the caller it may register a
                // pair.
                return MsResponse.error("200", "").put("isCreate", true).buildMap();
            }

            // 判断返回值
            if (bizTaskEntityDyColl.size() == 1)  {
                return this.bizTaskEntitySuccessResponse(bizTaskEntityDyColl.get(0));
            }

            // 满足bizApp应用相关
            Optional<DynamicObject> findDyOp = bizTaskEntityDyColl.stream().filter(bizTaskEntityDy -> {
                // With several rows, the row whose number equals the entity's app number wins;
                // otherwise the first row is used.
                return StringUtils.equals(bizTaskEntityDy.getString("number"), bizAppNumber);
            }).findFirst();
            if (findDyOp.isPresent()) {
                return this.bizTaskEntitySuccessResponse(findDyOp.get());
            }

            // 返回第一条结果
            return this.bizTaskEntitySuccessResponse(bizTaskEntityDyColl.get(0));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return MsResponse.error("500", "this entity has exception.").buildMap();
        }

    }

    /**
     * Only the two entity-number fields of the row go into the success response.
     */
    private Map<String, Object> bizTaskEntitySuccessResponse(DynamicObject returnDy) {
        return MsResponse.ok().put("taskentity",returnDy.getString("taskentity"))
                .put("taskhistoryentity", returnDy.getString("taskhistoryentity"))
                .buildMap();
    }

    /**
     * Checks run in this order: both numbers are present, they differ, neither entity is virtual,
     * and they share an app, a route and the required base forms.
     */
    @Override
    public Map<String, Object> saveBizTaskEntity(String taskEntityNumber, String taskHisEntityNumber) {

        try {
            // 校验
            if (StringUtils.isEmpty(taskEntityNumber) || StringUtils.isEmpty(taskHisEntityNumber)) {
                return MsResponse.error("500", "this entity isEmpty.").buildMap();
            }

            if (StringUtils.equals(taskEntityNumber, taskHisEntityNumber)) {
                return MsResponse.error("500", "this entity is same entityNumber.").buildMap();
            }

            MainEntityType taskEntityType = MetadataServiceHelper.getDataEntityType(taskEntityNumber);
            MainEntityType taskHisEntityType = MetadataServiceHelper.getDataEntityType(taskHisEntityNumber);
            // Both metadata lookups run before this check, so an unknown number fails into the
            // catch block.
            if (taskEntityType.isDbIgnore() || taskHisEntityType.isDbIgnore()) {
                return MsResponse.error("500", "this entity isDbIgnore.").buildMap();
            }

            if (!StringUtils.equals(taskEntityType.getBizAppNumber(), taskHisEntityType.getBizAppNumber())) {
                return MsResponse.error("500", "this entity is not same appNumber.").buildMap();
            }

            if (!StringUtils.equals(taskEntityType.getDBRouteKey(), taskHisEntityType.getDBRouteKey())) {
                return MsResponse.error("500", "this entity is not same dbRoute.").buildMap();
            }

            // The task entity must inherit the task base form and the history entity the history
            // base form; swapping the two arguments fails here.
            if (!taskEntityType.getInheritPath().contains(ALLOW_TASK_META_FORMDESIGNID)
                    || !taskHisEntityType.getInheritPath().contains(ALLOW_TASKHIS_META_FORMDESIGNID)) {
                return MsResponse.error("500", "this entity is not extend hbp.").buildMap();
            }

            final String bizAppNumber = taskEntityType.getBizAppNumber();
            final String dbRouteKey = taskEntityType.getDBRouteKey();
            DynamicObjectCollection bizTaskEntityDyColl = BizTaskEntityService.getInstance().queryBizTaskEntityByRoute(dbRouteKey);
            // This first check runs without a lock, so an existing registration is returned
            // without contending for it.
            if (!bizTaskEntityDyColl.isEmpty()) {
                return existsDataSuccessResponse(bizTaskEntityDyColl, bizAppNumber);
            }

            // 入库
            return saveBizTaskEntity(dbRouteKey, bizAppNumber, taskEntityType, taskHisEntityType);
        } catch (Exception e) {
            // Exceptions from validation or metadata end here without logging; the overload logs
            // its own failures.
            return MsResponse.error("500", "this entity is save method fail.").buildMap();
        }
    }

    /**
     * Expects types already validated by the two-number overload; it does not repeat those checks.
     */
    public Map<String, Object> saveBizTaskEntity(String dbRouteKey, String bizAppNumber, MainEntityType taskEntityType, MainEntityType taskHisEntityType) {

        try {
            // 锁
            try(DLock lock = DLock.create(SAVE_LOCK_PREFIX + dbRouteKey)) {
                // When tryLock returns false, the caller gets a "save lock" error and nothing is
                // saved.
                if (lock.tryLock()) {

                    // 重复查询
                    DynamicObjectCollection bizTaskEntityDyColl = BizTaskEntityService.getInstance().queryBizTaskEntityByRoute(dbRouteKey);
                    if (!bizTaskEntityDyColl.isEmpty()) {
                        return existsDataSuccessResponse(bizTaskEntityDyColl, bizAppNumber);
                    }

                    // 加锁入库
                    Long successPkId = BizTaskEntityService.getInstance().saveBizTaskEntity(taskEntityType, taskHisEntityType);
                    // successId is the id returned by BizTaskEntityService for the newly saved
                    // row.
                    return MsResponse.ok().put("successId", successPkId).buildMap();
                } else {
                    return MsResponse.error("500", "this entity is save lock.").buildMap();
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return MsResponse.error("500", "this entity is save fail.").buildMap();
        }
    }

    /**
     * Uses the same successId key as a fresh save, so callers handle existing and new rows alike;
     * with several rows, a number match on bizAppNumber beats the first row.
     */
    private Map<String, Object> existsDataSuccessResponse(DynamicObjectCollection bizTaskEntityDyColl, String bizAppNumber) {

        DynamicObject returnDy = bizTaskEntityDyColl.get(0);
        if (bizTaskEntityDyColl.size() > 1) {
            // 满足bizApp应用相关
            Optional<DynamicObject> findDyOp = bizTaskEntityDyColl.stream().filter(bizTaskEntityDy -> {
                return StringUtils.equals(bizTaskEntityDy.getString("number"), bizAppNumber);
            }).findFirst();
            if (findDyOp.isPresent()) {
                returnDy = findDyOp.get();
            }
        }

        return MsResponse.ok().put("successId", returnDy.getLong("id")).buildMap();
    }
}

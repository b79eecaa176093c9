package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the HR platform's app helper: the HR apps are the bos_devportal_bizapp rows of
 * cloud "HR"; an extension app is one with a masterid.
 */
public class HRAppServiceHelper {

    public static Set<String> getAllHRAppIds() {
        return Arrays.stream(loadHRApps()).map(app -> app.getString("id")).collect(Collectors.toCollection(HashSet::new));
    }

    public static Set<String> getAllHRAppIdsExceptExt() {
        return Arrays.stream(loadHRApps()).filter(app -> StringUtils.isEmpty(app.getString("masterid")))
                .map(app -> app.getString("id")).collect(Collectors.toCollection(HashSet::new));
    }

    private static DynamicObject[] loadHRApps() {
        return BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,masterid", new QFilter[]{new QFilter("bizcloud", "=", "HR")});
    }
}

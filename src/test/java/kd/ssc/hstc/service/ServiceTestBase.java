/*
 * Gives each service test the same starting store and helpers for the map-shaped answers. Before
 * every test it deletes the rows of each listed entity and reloads Example.loadData; call invokes
 * a job the way the platform does, data unwraps an answer's data map, and ids lists an entity's
 * row ids.
 */
package kd.ssc.hstc.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ssc.hstc.example.Example;

/**
 * Starts each test from the example's data and calls the jobs as the platform does.
 */
abstract class ServiceTestBase {

    /**
     * An entity missing from this list keeps its rows between tests; hrext_task is listed because
     * saving and syncing can fill it.
     */
    private static final String[] ENTITIES = {"bos_devportal_bizapp", "bos_entityobject", "hstc_biztaskentity",
            "hstc_taskdatasyncrecord", "task_task", "task_taskhistory", "hrpi_task", "hrpi_taskhis", "hrext_task", "hrext_taskhis"};

    @BeforeEach
    void loadExampleData() {
        // Clearing comes before reloading, so ids and counts in assertions start from the example
        // rows alone.
        Arrays.stream(ENTITIES).forEach(entityName -> DeleteServiceHelper.delete(entityName, null));
        Example.loadData();
    }

    static Map<String, Object> call(String service, String method, Object... params) {
        // An unchecked cast: a job that answers something other than a Map throws
        // ClassCastException here.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "hstc", service, method, params);
    }

    static Map<String, Object> data(Map<String, Object> answer) {
        return (Map<String, Object>) answer.get("data");
    }

    static List<Long> ids(String entityName) {
        // Ids come back in the order load returns the rows, which is the order the tests' list
        // assertions compare against.
        return Arrays.stream(BusinessDataServiceHelper.load(entityName, "id", null)).map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}

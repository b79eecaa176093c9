/*
 * Checks, through the platform dispatch, the answers of the IHSTCBizTaskEntityService jobs against
 * the example data. Query tests cover the registered pair of a route, which row wins when a route
 * has several, and the message given for each kind of entity whose route has no registration. Save
 * tests cover a first and a repeated registration, each refusal message, and the lock taken per
 * route. ServiceTestBase reloads the example data before each test, so rows that one test adds
 * never reach another.
 */
package kd.ssc.hstc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.ssc.hstc.example.Example;

class HSTCBizTaskEntityServiceImplTest extends ServiceTestBase {

    private static Map<String, Object> query(String entityNumber) {
        return call("IHSTCBizTaskEntityService", "queryBizTaskEntity", entityNumber);
    }

    private static Object saveMsg(String taskEntityNumber, String taskHisEntityNumber) {
        return call("IHSTCBizTaskEntityService", "saveBizTaskEntity", taskEntityNumber, taskHisEntityNumber).get("msg");
    }

    @Test
    void queryBizTaskEntityAnswersTheRegisteredPairOfTheRoute() {
        // hrpi_bill is on route hr, which the example registers with hrpi_task and hrpi_taskhis,
        // so data holds exactly that pair.
        assertEquals(Map.of("taskentity", "hrpi_task", "taskhistoryentity", "hrpi_taskhis"), data(query("hrpi_bill")));
    }

    @Test
    void queryBizTaskEntityPrefersTheRowOfTheEntitysAppElseTheFirst() {
        Example.row("hstc_biztaskentity", "number", "other", "dbroute", "hr2", "taskentity", "first_task");
        Example.row("hstc_biztaskentity", "number", "hrpi", "dbroute", "hr2", "taskentity", "hrpi2_task");
        Example.row("bos_entityobject", "number", "hr2_bill", "dbroute", "hr2", "bizappnumber", "hrpi");
        Example.row("bos_entityobject", "number", "hr2_extbill", "dbroute", "hr2", "bizappnumber", "hrext");

        // Route hr2 has two rows: the bill of app hrpi gets the row numbered hrpi, while the hrext
        // bill, matching no row's number, gets the first row saved, first_task.
        assertEquals("hrpi2_task", data(query("hr2_bill")).get("taskentity"));
        assertEquals("first_task", data(query("hr2_extbill")).get("taskentity"));
    }

    @Test
    void queryBizTaskEntityOnAnUnregisteredRouteFollowsTheAppRules() {
        Example.row("bos_devportal_bizapp", "id", "app_fi", "number", "fi", "bizcloud", "FI");
        Example.row("bos_entityobject", "number", "secd_bill", "dbroute", "secd", "bizappnumber", "fi");
        Example.row("bos_entityobject", "number", "hr3_bill", "dbroute", "hr3", "bizappnumber", "hrpi");
        Example.row("bos_entityobject", "number", "fi_bill", "dbroute", "fi", "bizappnumber", "fi");
        Example.row("bos_entityobject", "number", "nobiz_bill", "dbroute", "nobiz", "bizappnumber", "nobiz");
        Example.row("bos_entityobject", "number", "virtual_bill", "dbroute", "hr", "bizappnumber", "hrpi", "isdbignore", true);

        // Both entities sit on routes with no registration, hrext and secd, yet each is expected
        // to answer errCode 200 with isCreate true.
        for (String creatable : List.of("hrext_task", "secd_bill")) {
            Map<String, Object> answer = query(creatable);
            assertEquals(List.of("200", true), List.of(answer.get("errCode"), data(answer).get("isCreate")));
        }
        // hr3_bill belongs to app hrpi, whose bizapp row has no masterid, and its route hr3 has no
        // registration.
        assertEquals("this entity is hr default app.", query("hr3_bill").get("msg"));
        // App fi belongs to bizcloud FI rather than HR.
        assertEquals("this entity is not hr entity.", query("fi_bill").get("msg"));
        // App nobiz has no bos_devportal_bizapp row.
        assertEquals("this entity has not biz, bizAppNumber: nobiz", query("nobiz_bill").get("msg"));
        // virtual_bill is flagged isdbignore.
        assertEquals("this entity isDbIgnore.", query("virtual_bill").get("msg"));
        // unknown_bill has no bos_entityobject row at all.
        assertEquals("this entity has exception.", query("unknown_bill").get("msg"));
    }

    @Test
    void saveBizTaskEntityRegistersThePairOnce() {
        Map<String, Object> saved = call("IHSTCBizTaskEntityService", "saveBizTaskEntity", "hrext_task", "hrext_taskhis");

        assertEquals(true, saved.get("success"));
        assertEquals(Map.of("taskentity", "hrext_task", "taskhistoryentity", "hrext_taskhis"), data(query("hrext_task")));
        // A repeated save answers the same data, and the table holds two rows: the example's hrpi
        // registration and this one.
        assertEquals(data(saved), data(call("IHSTCBizTaskEntityService", "saveBizTaskEntity", "hrext_task", "hrext_taskhis")));
        assertEquals(2, ids("hstc_biztaskentity").size());
    }

    @Test
    void saveBizTaskEntityRefusesAnInvalidPair() {
        Example.row("bos_entityobject", "number", "virtual_task", "dbroute", "hrext", "bizappnumber", "hrext", "isdbignore", true);
        Example.row("bos_entityobject", "number", "moved_taskhis", "dbroute", "moved", "bizappnumber", "hrext", "inheritpath", "47ITBG15VOWO");
        Example.row("bos_entityobject", "number", "hrext_bill", "dbroute", "hrext", "bizappnumber", "hrext");

        // Refusals are checked one rule at a time: empty number, the same entity twice, an ignored
        // entity, different apps, then different routes.
        assertEquals("this entity isEmpty.", saveMsg("", "hrext_taskhis"));
        assertEquals("this entity is same entityNumber.", saveMsg("hrext_task", "hrext_task"));
        assertEquals("this entity isDbIgnore.", saveMsg("virtual_task", "hrext_taskhis"));
        assertEquals("this entity is not same appNumber.", saveMsg("hrpi_task", "hrext_taskhis"));
        assertEquals("this entity is not same dbRoute.", saveMsg("hrext_task", "moved_taskhis"));
        // Swapping the pair gives the same message as a bill with no inheritpath, so each side is
        // checked against the inheritpath expected for its role.
        assertEquals("this entity is not extend hbp.", saveMsg("hrext_taskhis", "hrext_task"));
        assertEquals("this entity is not extend hbp.", saveMsg("hrext_task", "hrext_bill"));
        // An entity with no metadata row gets the save failure message.
        assertEquals("this entity is save method fail.", saveMsg("unknown_task", "hrext_taskhis"));
        // Only the example's registration is left, so none of the refused pairs was saved.
        assertEquals(1, ids("hstc_biztaskentity").size());
    }

    @Test
    void saveBizTaskEntityAnswersSaveLockWhileTheRouteIsLocked() {
        // Holding the lock named for route hrext makes a save on that route answer the lock
        // message; the call passes two names plus both entity types.
        try (DLock lock = DLock.create("BIZTASKENTITYLOCK_hrext")) {
            lock.tryLock();
            Map<String, Object> answer = call("IHSTCBizTaskEntityService", "saveBizTaskEntity", "hrext", "hrext",
                    MetadataServiceHelper.getDataEntityType("hrext_task"), MetadataServiceHelper.getDataEntityType("hrext_taskhis"));
            assertEquals("this entity is save lock.", answer.get("msg"));
        }
        // Once try-with-resources has released the lock, an ordinary save of the pair succeeds.
        assertEquals(true, call("IHSTCBizTaskEntityService", "saveBizTaskEntity", "hrext_task", "hrext_taskhis").get("success"));
    }
}

/*
 * Tests local storage in the data layer under Robolectric, using an LmsDataManager and a
 * SessionManager that share one RealmDatabase. Each test starts from a deleted default Realm
 * seeded with one course, which holds units 11 and 12. The results therefore depend only on what
 * the test itself writes. Every returned observable is drained with toBlocking().first(), so each
 * write has finished before the next step reads it back.
 */
package com.ixnolor.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.ixnolor.android.data.database.PreferenceStore;
import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.entity.UnitProgress;

import io.realm.Realm;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RealmDatabase database;
    private LmsDataManager manager;

    @Before
    public void setUp() {
        database = new RealmDatabase(context);
        // Deleting the default Realm's files gives every test an empty store. Without this,
        // courses, events and sessions left by an earlier test would change the counts asserted
        // below.
        Realm.deleteRealm(Realm.getDefaultConfiguration());
        manager = new LmsDataManager(null, database);
        // Unit 12 is seeded as already completed, with a non-repeatable completion rule, and the
        // offline-submit test relies on exactly this state. Gson accepts the unquoted keys and
        // values because fromJson parses leniently.
        database.saveCourses(Collections.singletonList(new Gson().fromJson("{id:1,units:[{id:11,type:1},"
                + "{id:12,type:6,status:completed,completionRule:{repeatable:false}}]}", Course.class))).toBlocking().first();
    }

    /**
     * Builds a progress record that carries only a unit id and a status, the two fields these
     * tests use.
     */
    private static UnitProgress progress(int unitId, String status) {
        UnitProgress progress = new UnitProgress();
        progress.setUnitId(unitId);
        progress.setStatus(status);
        return progress;
    }

    @Test
    public void unitStatusIsSetAndReadBack() {
        manager.setUnitStatus(progress(11, "completed")).toBlocking().first();
        // The status written through the manager must show on the unit read straight from the
        // database.
        assertEquals("completed", database.getUnitById(11).toBlocking().first().getStatus());
    }

    @Test
    public void aCompletedTestUnitIsNotMovedBackOfflineButCountsTheAttempt() {
        // A failed result is submitted for the completed, non-repeatable unit 12. The stored
        // status stays completed, but the attempt counter rises to 1 and one event is kept.
        manager.submitUnitsLocally(Collections.singletonList(progress(12, "failed"))).toBlocking().first();
        CourseUnit unit = database.getUnitById(12).toBlocking().first();
        assertEquals("completed", unit.getStatus());
        assertEquals(1, unit.getAttempts());
        assertEquals(1, database.countEvents());
        // deleting an empty list of events deletes none
        database.deleteUnitProgressByIds(Collections.emptyList()).toBlocking().first();
        assertEquals(1, database.countEvents());
    }

    @Test
    public void theSessionOutlivesTheInstanceUntilLogout() {
        SessionManager session = new SessionManager(new PreferenceStore(context), database);
        session.setDomain("school.example");
        session.setUsername(" Jo ");
        session.setToken("t-1");
        session.setLauncherLogin(true);

        // A second SessionManager over a new PreferenceStore sees the values written by the first,
        // so the session lives in the preferences and not in the instance. The username comes back
        // trimmed and lower-cased: " Jo " becomes "jo".
        SessionManager restored = new SessionManager(new PreferenceStore(context), database);
        assertEquals("jo", restored.getUsername());
        assertEquals("t-1", restored.getToken());
        assertTrue(restored.isLoggedIn());
        // a sign-in answer without a user, and the count of the stored courses the user completed
        restored.onLoggedIn(null);
        // This save keeps only the listed courses, so seeded course 1 is dropped. Of courses 5 and
        // 6 only 5 has a completed status, which gives the count of 1.
        database.saveCourses(java.util.Arrays.asList(new Gson().fromJson("{id:5,status:completed}", Course.class),
                new Gson().fromJson("{id:6}", Course.class))).toBlocking().first();
        assertEquals(1, restored.getCompletedCourseCount());

        session.logout();
        // Idling the main looper runs any work that logout queued on it before the checks below.
        ShadowLooper.idleMainLooper();
        // After logout the token reads back as an empty string, while a new instance reads the
        // username as null.
        assertEquals("", session.getToken());
        SessionManager after = new SessionManager(new PreferenceStore(context), database);
        assertNull(after.getUsername());
        assertFalse(after.isLoggedIn());
        // the domain outlives the logout
        assertEquals("school.example", after.resolveDomain());
        // Logout also empties the stored courses.
        assertEquals(0, database.getCourses().toBlocking().first().size());
    }
}

/*
 * Checks resolveCourseId. A course id written in the URL, as in course_id:3, courses/id:3 or
 * course/12, is returned even when the id passed in belongs to a unit. Without one, the id is
 * looked up among courses already stored, and -1 comes back when no stored course holds it.
 */
package com.ixnolor.android.util.helpers;

import com.ixnolor.android.AppComponent;
import com.ixnolor.android.MainApplication;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixnolor.android.AppTesting.await;
import static com.ixnolor.android.AppTesting.startServer;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IdResolverTest {

    private final AppComponent app = MainApplication.getInstance().getAppComponent();

    @Test
    public void courseNamedInTheUrlWins() {
        assertEquals(3, app.getIdResolver().resolveCourseId(5, "units/course_id:3/id:5"));
        assertEquals(3, app.getIdResolver().resolveCourseId(3, "courses/id:3"));
        assertEquals(12, app.getIdResolver().resolveCourseId(7, "https://lms.example.com/course/12"));
    }

    @Test
    public void unitIsLookedUpInTheStoredCourses() throws Exception {
        LmsServer server = startServer(null);
        // Course 2 is stored and then the server stops, so the lookups below can use only stored
        // data.
        await(app.lmsDataManager().getCourseWithUnits(2, true));
        server.stop();

        assertEquals(2, app.getIdResolver().resolveCourseId(201, null));
        // files/999 names no course, and unit 999 is in no stored course.
        assertEquals(-1, app.getIdResolver().resolveCourseId(999, "files/999"));
    }
}

package com.ixnolor.android.util.helpers;

import android.os.Looper;

import com.ixnolor.android.AppComponent;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
        LmsServer server = new LmsServer();
        server.start();
        app.sessionManager().setDomain(server.getUrl());
        TestSubscriber<Course> loaded = new TestSubscriber<>();
        app.lmsDataManager().getCourseWithUnits(2, true).subscribe(loaded);
        for (int i = 0; i < 500 && loaded.getOnNextEvents().isEmpty() && loaded.getOnErrorEvents().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            loaded.awaitTerminalEvent(10, TimeUnit.MILLISECONDS);
        }
        server.stop();
        loaded.assertNoErrors();

        assertEquals(2, app.getIdResolver().resolveCourseId(201, null));
        assertEquals(-1, app.getIdResolver().resolveCourseId(999, "files/999"));
    }
}

package com.ixnolor.android.ui.unit;

import android.os.Looper;

import com.ixnolor.android.MainApplication;
import com.ixnolor.lmsserver.LmsServer;

import org.robolectric.Robolectric;

import java.time.Duration;

import rx.observers.TestSubscriber;

import static org.robolectric.Shadows.shadowOf;

// Test helper: the LMS stand-in, the course in the store as the course screen leaves it, and the unit screen.
public final class UnitScreen {

    public static LmsServer startServer() throws Exception {
        LmsServer server = new LmsServer();
        server.start();
        MainApplication.getInstance().getAppComponent().sessionManager().setDomain(server.getUrl());
        return server;
    }

    public static void storeCourse(int courseId) {
        TestSubscriber<Object> stored = new TestSubscriber<>();
        MainApplication.getInstance().getAppComponent().lmsDataManager().getCourseWithUnits(courseId, true).subscribe(stored);
        for (int i = 0; i < 300 && stored.getOnNextEvents().isEmpty() && stored.getOnErrorEvents().isEmpty(); i++) {
            settle(10);
        }
    }

    // Runs the main looper while the app's background requests come back.
    public static void settle(long millis) {
        for (long waited = 0; waited <= millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static UnitActivity open(int courseId, int unitId) {
        UnitActivity activity = Robolectric.buildActivity(UnitActivity.class,
                UnitActivity.newIntent(MainApplication.getInstance(), courseId, unitId, "")).setup().get();
        settle(500);
        return activity;
    }
}

package com.ixnolor.android.ui.unit;

import com.ixnolor.android.AppTesting;
import com.ixnolor.android.MainApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Test helper: the course in the store as the course screen leaves it, and the unit screen.
public final class UnitScreen {

    public static void storeCourse(int courseId) {
        AppTesting.run(MainApplication.getInstance().getAppComponent().lmsDataManager().getCourseWithUnits(courseId, true), false);
    }

    public static UnitActivity open(int courseId, int unitId) {
        return start(courseId, unitId).get();
    }

    // The same, with the controller that moves the screen through its lifecycle.
    public static ActivityController<UnitActivity> start(int courseId, int unitId) {
        ActivityController<UnitActivity> screen = Robolectric.buildActivity(UnitActivity.class,
                UnitActivity.newIntent(MainApplication.getInstance(), courseId, unitId, "")).setup();
        AppTesting.settle(500);
        return screen;
    }
}

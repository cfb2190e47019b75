package com.ixnolor.android.ui.unit;

import com.ixnolor.android.AppTesting;
import com.ixnolor.android.MainApplication;

import org.robolectric.Robolectric;

// Test helper: the course in the store as the course screen leaves it, and the unit screen.
public final class UnitScreen {

    public static void storeCourse(int courseId) {
        AppTesting.run(MainApplication.getInstance().getAppComponent().lmsDataManager().getCourseWithUnits(courseId, true), false);
    }

    public static UnitActivity open(int courseId, int unitId) {
        UnitActivity activity = Robolectric.buildActivity(UnitActivity.class,
                UnitActivity.newIntent(MainApplication.getInstance(), courseId, unitId, "")).setup().get();
        AppTesting.settle(500);
        return activity;
    }
}

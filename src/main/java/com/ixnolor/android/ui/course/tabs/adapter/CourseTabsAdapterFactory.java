/*
 * Builds the course screen's tab adapter for one course id; create passes its three arguments
 * straight to the adapter's constructor.
 */
package com.ixnolor.android.ui.course.tabs.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

public class CourseTabsAdapterFactory {

    public static CourseTabsAdapter create(Context context, FragmentManager fragmentManager, int courseId) {
        return new CourseTabsAdapter(context, fragmentManager, courseId);
    }
}

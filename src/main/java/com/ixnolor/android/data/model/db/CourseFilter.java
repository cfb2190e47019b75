package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * The user's permissions that decide which recipient kinds (courses, groups) can be searched.
 */
public class CourseFilter extends RealmObject {

    private boolean coursesEnabled;
    private boolean groupsEnabled;

    public CourseFilter() {
    }

    public boolean isCoursesEnabled() {
        return coursesEnabled;
    }

    public boolean isGroupsEnabled() {
        return groupsEnabled;
    }
}

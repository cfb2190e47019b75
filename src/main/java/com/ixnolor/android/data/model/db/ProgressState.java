package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * Direction of the last progress adjustment of a course.
 */
public class ProgressState extends RealmObject {

    private boolean increased;

    public ProgressState() {
    }

    public void setIncreased(boolean increased) {
        this.increased = increased;
    }
}

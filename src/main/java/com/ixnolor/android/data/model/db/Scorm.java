package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * SCORM information of a unit, holding its stored SCORM data.
 */
public class Scorm extends RealmObject {

    private Account data;

    public Scorm() {
    }

    public Account getData() {
        return data;
    }
}

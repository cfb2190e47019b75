package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * One SCORM objective, kept as part of the SCORM data.
 */
public class ScormObjective extends RealmObject {

    public ScormObjective() {
    }
}

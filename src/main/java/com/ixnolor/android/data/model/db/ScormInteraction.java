package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * One SCORM interaction, kept as part of the SCORM data.
 */
public class ScormInteraction extends RealmObject {

    public ScormInteraction() {
    }
}

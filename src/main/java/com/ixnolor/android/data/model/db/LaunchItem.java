package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * The launch page of a SCORM package, relative to the package folder.
 */
public class LaunchItem extends RealmObject {

    private String href;

    public LaunchItem() {
    }

    public String getHref() {
        return href;
    }
}

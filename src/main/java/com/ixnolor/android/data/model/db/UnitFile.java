package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * The content file of a unit; its id changes when the file is replaced.
 */
public class UnitFile extends RealmObject {

    private String fileId;

    public UnitFile() {
    }

    public String getFileId() {
        return fileId;
    }
}

package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * One unit a completion rule requires.
 */
public class PrerequisiteGroup extends RealmObject {

    private Integer unitId;

    public PrerequisiteGroup() {
    }

    public Integer getUnitId() {
        return unitId;
    }
}

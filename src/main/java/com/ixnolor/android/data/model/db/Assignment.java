package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * The assignment of a unit that takes an answer ("Unit.assignment" in RealmMigrations).
 */
public class Assignment extends RealmObject {

    public Assignment() {
    }
}

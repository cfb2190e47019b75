package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * The assignment of a unit that takes an answer (Realm schema "Unit", field "assignment").
 */
public class Assignment extends RealmObject {

    public Assignment() {
    }
}

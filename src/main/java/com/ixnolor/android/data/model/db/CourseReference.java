package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * Holds the SCORM data (account) of a unit or of a progress entry.
 */
public class CourseReference extends RealmObject {

    private Account account;

    public CourseReference() {
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}

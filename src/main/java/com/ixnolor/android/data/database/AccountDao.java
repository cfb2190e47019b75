package com.ixnolor.android.data.database;

import com.ixnolor.android.data.model.db.Account;

import io.realm.Realm;

// The stored SCORM data (Account) looked up by id, as UnitPresenter and TestFragment call it.
public class AccountDao {

    private final Realm realm;

    AccountDao(Realm realm) {
        this.realm = realm;
    }

    public Account getAccountById(Integer id) {
        return realm.where(Account.class).equalTo("id", id).findFirst();
    }
}

package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * Web content a unit shows from its URL, with nothing to download.
 */
public class WebContent extends RealmObject {

    private String url;

    public WebContent() {
    }

    public String getUrl() {
        return url;
    }
}

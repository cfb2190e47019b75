/*
 * A named branch with its URL; both fields start null and are set through plain setters.
 */
package com.ixnolor.android.data.model.api.domain;

public class Branch {

    private String name;
    private String url;

    public Branch() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

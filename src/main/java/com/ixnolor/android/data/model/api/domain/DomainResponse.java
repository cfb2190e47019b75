package com.ixnolor.android.data.model.api.domain;

/**
 * The server's answer for a domain: its id and URL, with its branch name and branches.
 */
public class DomainResponse extends DomainInfo {

    private Integer id;
    private String url;

    public DomainResponse() {
    }

    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}

/*
 * Stores a search entry's domain id and name alongside its own id, name, description, url and
 * type, all set once in the constructor; only the id and url can be read back.
 */
package com.ixnolor.android.data.model.presentation.search;

/**
 * An entry found by the server search, with the domain it belongs to.
 */
public class SearchEntryResult {

    private Integer domainId;
    private String domainName;
    private Integer id;
    private String name;
    private String description;
    private String url;
    private String type;

    /**
     * Arguments come domain first, then the entry's own fields.
     */
    public SearchEntryResult(Integer domainId, String domainName, Integer id, String name,
                             String description, String url, String type) {
        this.domainId = domainId;
        this.domainName = domainName;
        this.id = id;
        this.name = name;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}

/*
 * A search hit with id, name and description, built by SearchResultMapper; it has no getters.
 */
package com.ixnolor.android.data.model.entity;

public class SearchResult {

    private Integer id;
    private String name;
    private String description;

    public SearchResult() {
    }

    public SearchResult(Integer id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }
}

package com.ixnolor.android.data.model.presentation.search;

/**
 * A course found by a search, as the results list shows it.
 */
public class CourseSearchResult {

    private int id;
    private String name;
    private String imageUrl;

    public CourseSearchResult(int id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}

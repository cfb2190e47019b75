package com.ixnolor.android.data.model.presentation.search;

/**
 * A course found by a search, as the results list shows it. Results sort by name
 * (SearchViewModel.searchCourses sorts them).
 */
public class CourseSearchResult implements Comparable<CourseSearchResult> {

    private int id;
    private String name;
    private String imageUrl;

    public CourseSearchResult(int id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    @Override
    public int compareTo(CourseSearchResult other) {
        return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
    }
}

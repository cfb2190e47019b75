/*
 * Carries the courses of one search page, each with an id, name and description;
 * SearchResultMapper turns the page into SearchResult items and drops entries whose id is null.
 */
package com.ixnolor.android.data.model.entity;

import java.util.List;

/**
 * One page of the server's course search.
 */
public class CourseSearchResult {

    private List<CourseEntry> courses;

    public CourseSearchResult() {
    }

    public List<CourseEntry> getCourses() {
        return courses;
    }

    public static class CourseEntry {

        private Integer id;
        private String name;
        private String description;

        public CourseEntry() {
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}

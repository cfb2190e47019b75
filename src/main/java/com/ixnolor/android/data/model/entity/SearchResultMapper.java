package com.ixnolor.android.data.model.entity;

import java.util.ArrayList;
import java.util.List;

public class SearchResultMapper {

    // A missing page or course list gives an empty list; entries without an id are skipped.
    public static List<SearchResult> map(CourseSearchResult page) {
        List<SearchResult> results = new ArrayList<>();
        if (page == null || page.getCourses() == null) {
            return results;
        }

        for (CourseSearchResult.CourseEntry course : page.getCourses()) {
            if (course == null || course.getId() == null) {
                continue;
            }
            results.add(new SearchResult(course.getId(), course.getName(), course.getDescription()));
        }
        return results;
    }
}

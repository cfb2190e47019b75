package com.ixnolor.android.util.helpers;

import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.model.db.Course;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.realm.RealmResults;

/**
 * Finds the course a search result belongs to.
 */
public class IdResolver {

    // "units/course_id:3/id:5", "courses/id:3", "course/3" or "courseId=3" name course 3.
    private static final Pattern COURSE_IN_URL = Pattern.compile("(?i)\\bcourses?(?:_?id)?[/:=](?:id:)?(\\d+)");

    private final RealmDatabase database;

    public IdResolver(RealmDatabase database) {
        this.database = database;
    }

    /**
     * The course the result's URL names; else the stored course that holds a unit with the
     * result's id; else -1.
     */
    public long resolveCourseId(Integer id, String url) {
        if (url != null) {
            Matcher matcher = COURSE_IN_URL.matcher(url);
            if (matcher.find()) {
                return Long.parseLong(matcher.group(1));
            }
        }
        if (id != null) {
            RealmResults<Course> courses = database.findCoursesByIds(database.getRealm(), Collections.singletonList(id));
            if (!courses.isEmpty()) {
                return courses.first().getId();
            }
        }
        return -1;
    }
}

/*
 * Keyed by user id, it holds a score, permissions, a date format and course state; only the terms
 * flag can be changed through this class.
 */
package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in user ("Profile" in RealmMigrations).
 */
public class Grade extends RealmObject {

    @PrimaryKey
    private Integer id;
    private Integer score;
    private CourseFilter permissions;
    // "DDMMYYYY" or "MMDDYYYY".
    private String dateFormat;
    private Integer coursesCount;
    private Integer selectedCourseId;
    private boolean termsAccepted;

    public Grade() {
    }

    public Integer getId() {
        return id;
    }

    public Integer getScore() {
        return score;
    }

    /**
     * Returns the permissions link, which may be null when none is stored.
     */
    public CourseFilter getCourseFilter() {
        return permissions;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public boolean hasCourses() {
        // A null count and a count of 0 both mean no courses; for example, a count of 3 gives
        // true.
        return coursesCount != null && coursesCount > 0;
    }

    public boolean isTermsAccepted() {
        return termsAccepted;
    }

    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    /**
     * Any non-null id counts as selected, including 0.
     */
    public boolean isCourseSelected() {
        return selectedCourseId != null;
    }
}

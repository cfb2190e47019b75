package com.ixnolor.android.data.model.presentation.search;

import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;

/**
 * A unit found by a search, with its course. Ids and names are read once, when the result is made.
 * Results sort by unit name, then course name (SearchViewModel.searchUnits sorts them).
 */
public class UnitSearchResult implements Comparable<UnitSearchResult> {

    private final Course course;
    private final CourseUnit unit;
    private final int courseId;
    private final String courseName;
    private final int unitId;
    private final String unitName;

    public UnitSearchResult(Course course, CourseUnit unit) {
        this.course = course;
        this.unit = unit;
        this.courseId = course.getId();
        this.courseName = course.getName();
        this.unitId = unit.getId();
        this.unitName = unit.getName();
    }

    public Course getCourse() {
        return course;
    }

    public CourseUnit getUnit() {
        return unit;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public int getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    @Override
    public int compareTo(UnitSearchResult other) {
        int byUnit = String.CASE_INSENSITIVE_ORDER.compare(unitName, other.unitName);
        return byUnit != 0 ? byUnit : String.CASE_INSENSITIVE_ORDER.compare(courseName, other.courseName);
    }
}

/*
 * Holds the course id, unit id and success flag of a last-viewed-unit update; the two ids can be
 * read back through getters.
 */
package com.ixnolor.android.data.model.api;

public class LastViewedUnitUpdate {

    private Integer courseId;
    private Integer unitId;
    private boolean success;

    public LastViewedUnitUpdate() {
    }

    /**
     * courseId is boxed from an int, so it is never null after this constructor.
     */
    public LastViewedUnitUpdate(int courseId, Integer unitId, boolean success) {
        this.courseId = courseId;
        this.unitId = unitId;
        this.success = success;
    }

    public Integer getCourseId() {
        return courseId;
    }

    public Integer getUnitId() {
        return unitId;
    }
}

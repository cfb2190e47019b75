package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The unit last viewed in a course, kept until the server has taken it. The timestamp is in
 * seconds.
 */
public class LastViewedUnit extends RealmObject {

    @PrimaryKey
    private Integer courseId;
    private Integer unitId;
    private Long timestamp;

    public LastViewedUnit() {
    }

    public LastViewedUnit(Integer courseId, Integer unitId, Long timestamp) {
        this.courseId = courseId;
        this.unitId = unitId;
        this.timestamp = timestamp;
    }

    public Integer getCourseId() {
        return courseId;
    }

    public Integer getUnitId() {
        return unitId;
    }
}

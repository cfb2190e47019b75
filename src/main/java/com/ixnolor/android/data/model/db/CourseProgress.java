/*
 * A Realm record of one course's progress, keyed by course id, that lists the units it counts and
 * a percentage.
 */
package com.ixnolor.android.data.model.db;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Progress of one course, with the units it counts.
 */
public class CourseProgress extends RealmObject {

    @PrimaryKey
    private int id;
    private RealmList<CourseUnit> units;
    private Integer progress;
    /**
     * Starts as a new ProgressState, so an object built with the constructor never returns null
     * from getState.
     */
    private ProgressState state = new ProgressState();

    public CourseProgress() {
    }

    public List<CourseUnit> getUnits() {
        return units;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public ProgressState getState() {
        return state;
    }
}

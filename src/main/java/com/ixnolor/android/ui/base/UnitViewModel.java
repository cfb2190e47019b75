/*
 * This fragment base holds one course unit, the session manager and a connectivity helper. It
 * derives display values from them with defaults for missing data: progress and the user's score
 * fall back to 0, and a time limit is reported only for one unit type.
 */
package com.ixnolor.android.ui.base;

import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.util.ConnectivityHelper;

public class UnitViewModel extends BaseFragment {

    Course unit;

    ConnectivityHelper utils;

    SessionManager repository;

    public Course getUnit() {
        return unit;
    }

    public void setUnit(Course unit) {
        this.unit = unit;
    }

    public Integer getProgress() {
        Integer progress = getUnit().getProgress();

        if (progress == null) return 0;
        return progress;
    }

    public Integer getScore() {
        Grade grade = repository.getUser();

        Integer score = 0;
        if (grade == null) return score;

        score = grade.getScore();
        if (score == null) return 0;
        return score;
    }

    public long getTimeLimit() {
        // A limit of 0 or less becomes -1. For example, a limit of 300 is returned as 300 only
        // when the type is 2. Any other type gives -1 whatever the limit.
        Long timeLimit = getUnit().getTimeLimit() > 0 ? getUnit().getTimeLimit() : -1;
        if (getUnit().getType() == 2) {
            return timeLimit;
        }
        return -1;
    }

    public ConnectivityHelper getUtils() {
        return utils;
    }

    public SessionManager getRepository() {
        return repository;
    }
}

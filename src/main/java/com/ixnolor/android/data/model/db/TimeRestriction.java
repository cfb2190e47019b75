package com.ixnolor.android.data.model.db;

/**
 * How long until a time-restricted unit can be opened.
 */
public class TimeRestriction {

    private Integer time;

    public TimeRestriction() {
    }

    public Integer getTime() {
        return time;
    }

    public Integer getDuration() {
        return time;
    }
}

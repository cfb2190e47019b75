package com.ixnolor.android.data.model.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A course with its units. Status is "completed", "failed", "incomplete" or null when never
 * started; progress is a percentage.
 */
public class Course extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private String description;
    private String imageUrl;
    private String status;
    private Long lastAccess;
    private CompletionRule rules;
    private RealmList<CourseUnit> units;
    private Integer progress;
    private long updatedAt;
    private long progressUpdatedAt;
    private Integer lastViewedUnitId;
    private boolean refreshNeeded;
    private boolean expired;
    // Read when the course is shown as a unit.
    private int type;
    private long timeLimit;

    public Course() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getLastAccess() {
        return lastAccess;
    }

    public CompletionRule getRules() {
        return rules;
    }

    public RealmList<CourseUnit> getUnits() {
        return units;
    }

    public void setUnits(RealmList<CourseUnit> units) {
        this.units = units;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    /**
     * Percentage of the units, sections left out, whose status is "completed"; 0 without units.
     */
    public Integer calculateProgress() {
        int all = 0;
        int completed = 0;
        if (units != null) {
            for (CourseUnit unit : units) {
                if (unit.isSection()) continue;
                all++;
                if ("completed".equals(unit.getStatus())) completed++;
            }
        }
        return all == 0 ? 0 : Math.round(completed * 100f / all);
    }

    public boolean hasCompletedProgress(Integer progress) {
        return progress != null && progress >= 100;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setProgressUpdatedAt(long progressUpdatedAt) {
        this.progressUpdatedAt = progressUpdatedAt;
    }

    public Integer getLastViewedUnitId() {
        return lastViewedUnitId;
    }

    public void setLastViewedUnitId(Integer lastViewedUnitId) {
        this.lastViewedUnitId = lastViewedUnitId;
    }

    // A course stored from the course list comes without its units: it is refreshed on opening.
    public boolean needsRefresh() {
        return refreshNeeded || units == null || units.isEmpty();
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Readies a course received from the server: its units learn the course name.
     */
    public void prepare() {
        if (units == null) return;
        for (CourseUnit unit : units) {
            unit.setCourseName(name);
        }
    }

    public int getType() {
        return type;
    }

    public long getTimeLimit() {
        return timeLimit;
    }
}

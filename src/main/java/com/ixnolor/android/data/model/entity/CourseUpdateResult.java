/*
 * Collects, through setters only, the outcome of submitting stored last viewed units: a success
 * flag, a status, the pending count, the per-unit results and any error.
 */
package com.ixnolor.android.data.model.entity;

import com.ixnolor.android.data.model.api.LastViewedUnitUpdate;

import java.util.List;

/**
 * The outcome of one batch submission of stored last viewed units.
 */
public class CourseUpdateResult {

    /**
     * Reasons a batch was not sent: a submission already running, nothing pending, or the server
     * not taking it.
     */
    public enum CourseUpdateStatus {
        UPDATE_ACTION_ALREADY_IN_PROGRESS,
        NO_PENDING_UPDATES,
        CANNOT_SUBMIT_TO_SERVER
    }

    private boolean success;
    private CourseUpdateStatus status;
    private int pendingCount;
    private List<LastViewedUnitUpdate> results;
    private Throwable error;

    public CourseUpdateResult() {
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setStatus(CourseUpdateStatus status) {
        this.status = status;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void setResults(List<LastViewedUnitUpdate> results) {
        this.results = results;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}

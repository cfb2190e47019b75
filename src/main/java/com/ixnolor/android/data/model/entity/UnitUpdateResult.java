/*
 * Collects the outcome of submitting stored unit progress: a success flag, a status, how many
 * items are still pending, test results keyed by a string, and any error. Unlike the course
 * counterpart, the status and pending count can be read back.
 */
package com.ixnolor.android.data.model.entity;

import com.ixnolor.android.data.model.api.TestResult;

import java.util.Map;

/**
 * The outcome of one batch submission of stored unit progress.
 */
public class UnitUpdateResult {

    /**
     * Reasons a batch was not sent: a submission already running, nothing pending, or the server
     * not taking it.
     */
    public enum UnitUpdateStatus {
        UPDATE_ACTION_ALREADY_IN_PROGRESS,
        NO_PENDING_UPDATES,
        CANNOT_SUBMIT_TO_SERVER
    }

    private boolean success;
    private UnitUpdateStatus status;
    private int pendingCount;
    private Map<String, TestResult> results;
    private Throwable error;

    public UnitUpdateResult() {
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public UnitUpdateStatus getStatus() {
        return status;
    }

    public void setStatus(UnitUpdateStatus status) {
        this.status = status;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void setResults(Map<String, TestResult> results) {
        this.results = results;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}

/*
 * Holds a test's outcome: a success flag, status and completion status texts, a message and a
 * float score.
 */
package com.ixnolor.android.data.model.api;

public class TestResult {

    private boolean success;
    private String status;
    private String completionStatus;
    private String message;
    /**
     * No setter is shown, so a result built with the constructor and these setters reads 0 here.
     */
    private float score;

    public TestResult() {
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCompletionStatus() {
        return completionStatus;
    }

    public void setCompletionStatus(String completionStatus) {
        this.completionStatus = completionStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public float getScore() {
        return score;
    }
}

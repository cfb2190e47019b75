/*
 * A Realm record of SCORM runtime values together with LMS scoring for one unit. Gson maps the
 * snake_case keys onto the first five fields. Objectives and interactions are Realm lists, and
 * linkedAccount points to another Account of the same type. Members are plain get/set pairs,
 * except that total time has a text setter and an int setter that both write the same field.
 */
package com.ixnolor.android.data.model.db;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * SCORM data of a unit: what the SCORM page stored (suspend data, location, status, times,
 * objectives, interactions) plus the ids and scores the LMS keeps with it.
 */
public class Account extends RealmObject {

    private Integer id;

    /**
     * Gson reads and writes these fields under the snake_case names given here, such as
     * suspend_data, and not under the Java field names.
     */
    @SerializedName("suspend_data")
    private String suspendData;
    @SerializedName("lesson_location")
    private String lessonLocation;
    @SerializedName("lesson_status")
    private String lessonStatus;
    @SerializedName("session_time")
    private String sessionTime;
    // Seconds, kept as text; the SCORM page reads it back as an integer.
    @SerializedName("total_time")
    private String totalTime;
    /**
     * Either list may be null; hasObjectives treats null the same as an empty list.
     */
    private RealmList<ScormObjective> objectives;
    private RealmList<ScormInteraction> interactions;

    private String status;
    private Integer score;
    private String attemptKey;
    /**
     * Raw and max scores are boxed Floats, so null means no value, unlike score, which setScore
     * only ever sets from an int.
     */
    private Float rawScore;
    private Float maxScore;
    private String sessionId;
    /**
     * Another Account record this one points to; only a setter is shown for it.
     */
    private Account linkedAccount;

    /**
     * These four have getters only, so this class reads the commit URL, student id and name, and
     * LMS data but never sets them.
     */
    private String commitUrl;
    private Integer studentId;
    private String studentName;
    private String dataFromLms;

    public Account() {
    }

    public Integer getId() {
        return id;
    }

    public String getSuspendData() {
        return suspendData;
    }

    public void setSuspendData(String suspendData) {
        this.suspendData = suspendData;
    }

    public String getLessonLocation() {
        return lessonLocation;
    }

    public void setLessonLocation(String lessonLocation) {
        this.lessonLocation = lessonLocation;
    }

    public String getLessonStatus() {
        return lessonStatus;
    }

    public void setLessonStatus(String lessonStatus) {
        this.lessonStatus = lessonStatus;
    }

    public void setSessionTime(String sessionTime) {
        this.sessionTime = sessionTime;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Stores the int as its decimal text, for example 125 becomes "125", so the getter returns
     * text whichever setter was used.
     */
    public void setTotalTime(int totalTime) {
        this.totalTime = String.valueOf(totalTime);
    }

    public RealmList<ScormObjective> getObjectives() {
        return objectives;
    }

    public void setObjectives(RealmList<ScormObjective> objectives) {
        this.objectives = objectives;
    }

    /**
     * Gives false for a null list as well as an empty one, which makes it a null-safe test before
     * iterating getObjectives.
     */
    public boolean hasObjectives() {
        return objectives != null && !objectives.isEmpty();
    }

    public RealmList<ScormInteraction> getInteractions() {
        return interactions;
    }

    public void setInteractions(RealmList<ScormInteraction> interactions) {
        this.interactions = interactions;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getScore() {
        return score;
    }

    /**
     * Takes a primitive int, so it cannot store null, though getScore still returns null while the
     * score is unset.
     */
    public void setScore(int score) {
        this.score = score;
    }

    public void setAttemptKey(String attemptKey) {
        this.attemptKey = attemptKey;
    }

    public Float getRawScore() {
        return rawScore;
    }

    public void setRawScore(Float rawScore) {
        this.rawScore = rawScore;
    }

    public Float getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(Float maxScore) {
        this.maxScore = maxScore;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLinkedAccount(Account linkedAccount) {
        this.linkedAccount = linkedAccount;
    }

    public String getCommitUrl() {
        return commitUrl;
    }

    public Integer getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getDataFromLms() {
        return dataFromLms;
    }
}

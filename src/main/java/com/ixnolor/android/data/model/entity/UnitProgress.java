package com.ixnolor.android.data.model.entity;

import com.ixnolor.android.data.model.db.CourseReference;
import com.ixnolor.android.data.model.db.QuestionAnswer;

import java.util.concurrent.atomic.AtomicInteger;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Progress made on one unit, kept in the store until the server has taken it. "time" orders the
 * queue (oldest first); "timestamp" is the caller's time of the progress, in seconds.
 */
public class UnitProgress extends RealmObject implements DomainItem {

    // Seeded with the current time in seconds, so ids of a later run start above those stored
    // by an earlier one.
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    @PrimaryKey
    private Integer id;
    private long time;

    private Integer unitId;
    private Integer courseId;
    private String status;
    private Float score;
    private long timestamp;
    private Long timeSpent;
    private Long completedAt;
    private Integer version;
    private String language;
    private String message;

    private String answer;
    private String answerType;
    private String textAnswer;
    private Integer fileId;
    private RealmList<QuestionAnswer> answers;

    // SCORM data of the unit, when it has any.
    private CourseReference courseReference;

    public UnitProgress() {
        id = NEXT_ID.incrementAndGet();
        time = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    public Integer getUnitId() {
        return unitId;
    }

    public void setUnitId(Integer unitId) {
        this.unitId = unitId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public void setCompletedAt(long completedAt) {
        this.completedAt = completedAt;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMessage() {
        return message;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setAnswerType(String answerType) {
        this.answerType = answerType;
    }

    public void setTextAnswer(String textAnswer) {
        this.textAnswer = textAnswer;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }

    public void setAnswers(RealmList<QuestionAnswer> answers) {
        this.answers = answers;
    }

    public CourseReference getCourseReference() {
        return courseReference;
    }

    public void setCourseReference(CourseReference courseReference) {
        this.courseReference = courseReference;
    }
}

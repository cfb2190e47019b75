/*
 * A Realm record of one course unit, keyed by unit id. It holds identity and result fields, flags
 * for sync, offline use and downloads, and optional type-specific content such as SCORM info, web
 * content, a launch item, questions, quiz settings, an assignment and a course reference. Most
 * members are plain accessors, but a few derive their answer from several fields. Completion is
 * read from the server's state without regard to case, or taken from the course. Downloadability
 * needs the opt-in flag and no restriction, and prerequisites are split into groups through
 * ItemEntity.groupByRuleSet.
 */
package com.ixnolor.android.data.model.db;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A unit of a course ("Unit" in RealmMigrations). Its type decides how it is shown (for example 6 a
 * test, 13 a SCORM package, 20 web content). Status is the local result ("completed", "failed",
 * "not_attempted"); completion status is the server's completion state.
 */
public class CourseUnit extends RealmObject {

    /**
     * Primary key, so at most one stored unit has a given id.
     */
    @PrimaryKey
    private int id;
    private String name;
    private int type;
    private String kind;
    private Integer version;
    private String language;
    private String courseName;

    private String status;
    private String completionStatus;
    private Float completion;
    private Integer progress;
    private int attempts;
    private String message;
    private long timestamp;
    private CompletionRule completionRule;
    private boolean section;
    private boolean completionRequired;
    private boolean hidden;
    private boolean locked;

    // Sync flags: updating and pending sync come from the server, cached marks a stored copy.
    private boolean updating;
    private boolean pendingSync;
    private boolean cached;
    /**
     * Defaults to true, so a unit counts as available unless a stored value says otherwise;
     * supported below defaults to true in the same way.
     */
    private boolean available = true;
    private boolean refreshNeeded;

    private String error;
    private boolean supported = true;
    private boolean supportedOffline;
    private boolean unavailableOffline;
    private boolean availabilityCheck;
    private RealmList<ItemEntity> prerequisites;

    private boolean restricted;
    private boolean downloadPending;
    private Boolean supportsDownloadableContent;
    private Long fileSize;
    private String url;
    private UnitFile file;

    private Scorm scormInfo;
    private WebContent webContent;
    private LaunchItem launchItem;
    private RealmList<Question> questions;
    private QuizSettings quizSettings;
    // Minutes.
    private Integer timeLimit;
    /**
     * Kept as text rather than as a number.
     */
    private String passScore;
    private Assignment assignment;
    private CourseReference courseReference;

    public CourseUnit() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Title is another name for the name field: setTitle changes what getName returns.
     */
    public String getTitle() {
        return name;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    public int getType() {
        return type;
    }

    public String getKind() {
        return kind;
    }

    public Integer getVersion() {
        return version;
    }

    public String getLanguage() {
        return language;
    }

    public String getCourseName() {
        return courseName;
    }

    /**
     * Package-private; Course.prepare calls it with the course's own name for each of its units.
     */
    void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCompletionStatus() {
        return completionStatus;
    }

    /**
     * Ignores case, so "Completed" counts and a null completion status gives false, while
     * Course.calculateProgress checks status with a case-sensitive match.
     */
    public boolean isCompleted() {
        return "completed".equalsIgnoreCase(completionStatus);
    }

    // Every unit of a completed course counts as completed.
    public boolean isCompleted(Course course) {
        // A null course is allowed, and then only the unit's own completion status decides.
        return isCompleted() || (course != null && "completed".equals(course.getStatus()));
    }

    public void setCompletion(Float completion) {
        this.completion = completion;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public CompletionRule getCompletionRule() {
        return completionRule;
    }

    public boolean isSection() {
        return section;
    }

    /**
     * Reads the same flag as isSection, so a section is also a divider, and
     * Course.calculateProgress leaves it out of the count.
     */
    public boolean isDivider() {
        return section;
    }

    public boolean isCompletionRequired() {
        return completionRequired;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean needsRefresh() {
        return refreshNeeded;
    }

    /**
     * Clears updating and cached but leaves pendingSync unchanged.
     */
    public void clearLocalChanges() {
        updating = false;
        cached = false;
    }

    /**
     * Sets only cached and leaves updating as it was, so this method and clearLocalChanges are not
     * exact opposites.
     */
    public void markLocalChanges() {
        cached = true;
    }

    // Gives a unit received from the server an empty question list when it has none.
    public void prepareContent() {
        // An existing list, even an empty one, is kept as it is.
        if (questions == null) questions = new RealmList<>();
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * isSupportedOffline and isTypeAvailableOffline both read supportedOffline, while
     * isCurrentlyUnavailableOffline reads a separate flag, so a unit can be supported offline and
     * still be unavailable right now.
     */
    public boolean isSupportedOffline() {
        return supportedOffline;
    }

    public boolean isTypeAvailableOffline() {
        return supportedOffline;
    }

    public boolean isCurrentlyUnavailableOffline() {
        return unavailableOffline;
    }

    public boolean needsAvailabilityCheck() {
        return availabilityCheck;
    }

    /**
     * Gives false for a null list and for an empty one; getPrerequisites then returns an empty
     * list, because groupByRuleSet accepts null.
     */
    public boolean hasPrerequisites() {
        return prerequisites != null && !prerequisites.isEmpty();
    }

    /**
     * Groups the items by rule set in the order each rule set first appears, so items with rule
     * sets 1, 2, 1 give two groups: the first and third item, then the second.
     */
    public List<List<ItemEntity>> getPrerequisites() {
        return ItemEntity.groupByRuleSet(prerequisites);
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isDownloadable() {
        // Boolean.TRUE.equals counts a null flag as false, so a unit is downloadable only when the
        // flag is true and the unit is not restricted; a null flag on an unrestricted unit gives
        // false.
        return Boolean.TRUE.equals(supportsDownloadableContent) && !restricted;
    }

    // The rule of ContentDownloader's filter: a unit that RealmDatabase.getDownloadStatuses leaves
    // out would get its status created again on every pass.
    public boolean isExcludedFromDownloads() {
        return isRestricted();
    }

    public boolean isDownloadPending() {
        return downloadPending;
    }

    public Boolean getSupportsDownloadableContent() {
        return supportsDownloadableContent;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getUrl() {
        return url;
    }

    public UnitFile getFile() {
        return file;
    }

    public Scorm getScormInfo() {
        return scormInfo;
    }

    public WebContent getWebContent() {
        return webContent;
    }

    public LaunchItem getLaunchItem() {
        return launchItem;
    }

    public RealmList<Question> getQuestions() {
        return questions;
    }

    public QuizSettings getQuizSettings() {
        return quizSettings;
    }

    public Integer getTimeLimit() {
        return timeLimit;
    }

    public String getPassScore() {
        return passScore;
    }

    /**
     * Returns the assignment field under a different name.
     */
    public Assignment getAcceptance() {
        return assignment;
    }

    public CourseReference getCourseReference() {
        return courseReference;
    }
}

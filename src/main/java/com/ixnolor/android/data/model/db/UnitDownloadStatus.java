/*
 * Keeps one unit's download record in Realm, keyed by unit id: where the content comes from (url,
 * file id), where it is saved (file path, a folder named after the course id), its size, status
 * code, priority, progress and place within the course. The status tests compare the stored code
 * with fixed values, and equals and hashCode use the unit id alone, matching the primary key.
 */
package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Download state of one unit's content. Status codes: 0 new, 10 queued, 20 and 21 downloading,
 * 30 and 51 paused, 40 failed and retried, 41 failed, 50 complete.
 * The course id is kept in "groupId", which also names the course's download folder.
 */
public class UnitDownloadStatus extends RealmObject {

    @PrimaryKey
    private Integer unitId;
    private Integer groupId;
    private String courseName;
    private int status;
    private int priority;
    private int progress;
    private String url;
    private String filePath;
    private String fileId;
    private Long fileSize;
    private Boolean supportsDownloadableContent;
    private int orderWithinCourse;

    public UnitDownloadStatus() {
    }

    public Integer getUnitId() {
        return unitId;
    }

    public void setUnitId(Integer unitId) {
        this.unitId = unitId;
    }

    public void setCourseId(int courseId) {
        this.groupId = courseId;
    }

    public Integer getCourseId() {
        return groupId;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    /**
     * Example: course id 12 gives folder "12"; a null course id gives "null", because
     * String.valueOf takes the Integer as an Object.
     */
    public String getFolderName() {
        return String.valueOf(groupId);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns the stored Boolean as is, so it is null until setSupportsDownloadableContent sets
     * it; unboxing it in a condition then throws.
     */
    public Boolean isDownloadable() {
        return supportsDownloadableContent;
    }

    public void setSupportsDownloadableContent(Boolean supportsDownloadableContent) {
        this.supportsDownloadableContent = supportsDownloadableContent;
    }

    public void setListIndex(int listIndex) {
        this.orderWithinCourse = listIndex;
    }

    /**
     * True only for queued (10); new (0) and downloading (20, 21) are not pending.
     */
    public boolean isPending() {
        return status == 10;
    }

    public boolean isPaused() {
        return status == 30 || status == 51;
    }

    /**
     * Only 41 counts as failed; 40 matches none of these status tests.
     */
    public boolean isFailed() {
        return status == 41;
    }

    public boolean isComplete() {
        return status == 50;
    }

    /**
     * Tests the same code as isComplete, so the two always agree.
     */
    public boolean isDownloaded() {
        return status == 50;
    }

    // One status per unit: lists find a unit's earlier status by its id.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnitDownloadStatus)) return false;
        Integer otherId = ((UnitDownloadStatus) o).unitId;
        // Two records with null ids are equal; otherwise ids are compared by value.
        return unitId != null ? unitId.equals(otherId) : otherId == null;
    }

    @Override
    public int hashCode() {
        return unitId != null ? unitId.hashCode() : 0;
    }
}

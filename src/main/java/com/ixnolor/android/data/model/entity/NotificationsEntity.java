/*
 * Holds the notification list; UserCourseMapper reduces it to one UserCourse per course id, so
 * several notifications about one course yield a single course.
 */
package com.ixnolor.android.data.model.entity;

import java.util.List;

/**
 * The user's notifications, each about one course.
 */
public class NotificationsEntity {

    private List<Notification> notifications;

    public NotificationsEntity() {
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public static class Notification {

        private Integer courseId;
        private String courseName;

        public Notification() {
        }

        public Integer getCourseId() {
            return courseId;
        }

        public String getCourseName() {
            return courseName;
        }
    }
}

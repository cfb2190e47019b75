package com.ixnolor.android.data.model.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserCourseMapper {

    // One course per course id, in the order the notifications first name it; notifications
    // without a course id are skipped.
    public static List<UserCourse> map(NotificationsEntity entity) {
        Map<Integer, UserCourse> courses = new LinkedHashMap<>();
        if (entity != null && entity.getNotifications() != null) {
            for (NotificationsEntity.Notification notification : entity.getNotifications()) {
                if (notification == null || notification.getCourseId() == null
                        || courses.containsKey(notification.getCourseId())) {
                    continue;
                }
                courses.put(notification.getCourseId(),
                        new UserCourse(notification.getCourseId(), notification.getCourseName()));
            }
        }
        return new ArrayList<>(courses.values());
    }
}

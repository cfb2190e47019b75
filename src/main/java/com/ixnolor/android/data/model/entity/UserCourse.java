/*
 * A course id and name built by UserCourseMapper from notifications; no getters.
 */
package com.ixnolor.android.data.model.entity;

public class UserCourse {

    private Integer id;
    private String name;

    public UserCourse() {
    }

    public UserCourse(Integer id, String name) {
        this.id = id;
        this.name = name;
    }
}

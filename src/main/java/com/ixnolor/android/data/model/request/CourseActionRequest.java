package com.ixnolor.android.data.model.request;

/**
 * An action on a course: a plain action (a progress reset), a rating or a comment.
 */
public class CourseActionRequest {

    private Integer course;
    private Integer rating;
    private String comment;

    public CourseActionRequest() {
    }

    public CourseActionRequest(Integer course) {
        this.course = course;
    }

    public CourseActionRequest(Integer course, Integer rating) {
        this.course = course;
        this.rating = rating;
    }

    public CourseActionRequest(Integer course, String comment) {
        this.course = course;
        this.comment = comment;
    }
}

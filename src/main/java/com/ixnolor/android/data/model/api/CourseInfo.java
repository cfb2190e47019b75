package com.ixnolor.android.data.model.api;

public class CourseInfo {
}

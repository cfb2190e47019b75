package com.ixnolor.android.data.model.entity.api;

public class CourseFlag {
}

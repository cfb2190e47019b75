/*
 * Declares no members; only the implicit no-argument constructor exists.
 */
package com.ixnolor.android.data.model.response;

public class CourseItemResponse {
}

package com.ixnolor.android.util.log;

import android.content.Context;
import android.content.pm.PackageManager;

import com.instabug.library.Instabug;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.util.RxFilters;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers that format ids, names and messages into one line and send it to Instabug. Every
 * path ends in logMessage, which drops Instabug exceptions, so logging never throws into the
 * caller.
 */
public class LogHelper {
	/**
	 * Log the application version.
	 * @param context application context
	 */
	public static void logAppVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Flags 0 request only basic package info. If the package lookup fails, the trace is
			// printed and no version line is logged.
			String app_version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
			logMessage("Version: " + app_version);
		} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
	}

	/**
	 * Log a message about a course followed by the session user's id and login.
	 * Nothing is logged if there is no session user.
	 * @param message a message preceding the info about the course
	 * @param course_id the course's id
	 * @param user session user
	 */
	public static void logEnrollment(String message, String course_id, SessionManager user) {
		message = RxFilters.safeString(message);
		course_id = RxFilters.safeString(course_id);
		Grade grade = user.getUser();
		// The session user is checked before anything is logged, but `user` itself must not be
		// null.
		if (grade == null) return;
		int user_id = RxFilters.safeInteger(grade.getId());
		String login = RxFilters.safeString(user.getUsername());
		// There is no separator after the message, so callers add their own. For example,
		// "Enrolled " with course "12", user 5 and login "jo" gives "Enrolled 12 - 5. jo".
		logMessage(message + course_id + " - " + user_id + ". " + login);
	}

	/**
	 * Log the id and name of a course.
	 * @param course the course whose details will be logged
	 * @see #logCourseProgressTagged(String, Course)
	 */
	public static void logCourseProgress(Course course) {
		// An empty tag makes the line just "id. name", e.g. "7. Intro".
		logCourseProgressTagged("", course);
	}


	/**
	 * Log the id and name of a course prepended by a message.
	 * @param message message intended to describe a failure or operation
	 * @param course the course whose details will be logged
	 * @see #logCourseProgress(Course)
	 */
	public static void logCourseProgressTagged(String message, Course course) {
		message = RxFilters.safeString(message);
		Integer course_id = RxFilters.safeInteger(course.getId());
		String name = RxFilters.safeString(course.getName());

		logMessage(message + course_id + ". " + name);
	}

	/**
	 * Log the id and name of a course unit.
	 * @param item the unit whose details will be logged
	 * @see #logContentItemTagged(String, CourseUnit)
	 */
	public static void logContentItem(CourseUnit item) {
		logContentItemTagged("", item);
	}

	/**
	 * Log the id and name of a course unit prepended by a message.
	 * @param message description intended to describe a failure or operation
	 * @param item the unit whose details will be logged
	 * @see #logContentItem(CourseUnit)
	 */
	public static void logContentItemTagged(String message, CourseUnit item) {
		message = RxFilters.safeString(message);
		Integer unit_id = RxFilters.safeInteger(item.getId());
		String unit_name = RxFilters.safeString(item.getName());

		logMessage(message + unit_id + ". " + unit_name);
	}

	/**
	 * Attach an additional log message attributing an error or occurrence to the current session user.
	 * @param message message intended to describe a failure or operation
	 * @param user session user
	 */
	public static void setInstabugUserData(String message, SessionManager user) {
		message = RxFilters.safeString(message);
		// As in logEnrollment, nothing is attached if there is no session user.
		Grade grade = user.getUser();
		if (grade == null) return;
		int user_id = RxFilters.safeInteger(grade.getId());
		String login = RxFilters.safeString(user.getUsername());

		try {
			// The format is "message - id. login", e.g. "Quiz failed - 5. jo".
			Instabug.setUserData(message + " - " + user_id + ". " + login);
		} catch (Exception e) { /* ignore instabug exceptions */ }
	}

	/**
	 * Log the stack trace of an error.
	 * @param message message intended to describe a failure or operation
	 * @param error the error whose stack trace will be logged
	 */
	public static void logError(String message, Throwable error) {
		// The trace is appended directly after the message, so any separator must be part of the
		// message.
		logMessage(RxFilters.safeString(message) + stackTraceToString(error));
	}

	/**
	 * Append a message to the Instabug logs.
	 * @param log_message a message providing details regarding an error or operation
	 * @see Instabug#log(String)
	 */
	public static void logMessage(String log_message) {
		try {
			Instabug.log(log_message);
		} catch (Exception e) { /* ignore instabug exceptions */ }
	}

	/**
	 * Converts an exception or error to a String containing its stack trace.
	 * @param error the error whose stack trace will be extracted
	 * @return the string representation of an error's stack trace
	 */
	private static String stackTraceToString(Throwable error) {
		// 256 is only the starting capacity, and the buffer grows for longer traces.
		StringWriter sw = new StringWriter(256);
		PrintWriter pw = new PrintWriter(sw, false);
		error.printStackTrace(pw);
		// The writer has no autoflush, so it is flushed before the buffer is read.
		pw.flush();
		return sw.toString();
	}
}

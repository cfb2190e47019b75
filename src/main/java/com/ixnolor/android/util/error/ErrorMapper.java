package com.ixnolor.android.util.error;

import timber.log.Timber;

/**
 * Turns the error the server returns for a course action into the action's result.
 */
public class ErrorMapper {

    // A refused action is a failed one; the server's code and message are logged.
    public static Boolean toResult(Integer code, String message) {
        Timber.w("Course action refused (%s): %s", code, message);
        return false;
    }
}

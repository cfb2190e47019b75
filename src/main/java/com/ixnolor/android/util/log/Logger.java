package com.ixnolor.android.util.log;

import timber.log.Timber;

/**
 * The data layer's log calls, sent to Timber.
 */
public class Logger {

    public static void error(Throwable throwable, String message) {
        Timber.e(throwable, message);
    }

    public static void debug(String message) {
        Timber.d(message);
    }
}

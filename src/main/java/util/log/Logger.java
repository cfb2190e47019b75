package util.log;

import timber.log.Timber;

/**
 * The app's log calls in RealmDatabase, sent to Timber.
 */
public class Logger {

    public static void error(Throwable error, String message) {
        Timber.e(error, message);
    }
}

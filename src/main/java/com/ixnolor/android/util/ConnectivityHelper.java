package com.ixnolor.android.util;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.util.network.NetworkErrors;

/**
 * The clock the screens read, and the text of a unit's time restriction.
 */
public class ConnectivityHelper {

    /**
     * A time restriction is checked against the server, so offline there is nothing to tell and
     * the result is null (callers then show their "cannot be checked offline" text). Otherwise
     * the minutes left as text: 45 gives "45 min", 125 gives "2 h 5 min".
     */
    public static String formatTime(int minutes) {
        if (!NetworkErrors.isConnected(MainApplication.getInstance())) return null;
        if (minutes < 60) return minutes + " min";
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}

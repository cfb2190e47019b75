package com.ixnolor.android.util;

import android.content.Context;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.R;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.util.view.ViewUtils;

/**
 * The web session's cookie, the HTML texts the screens show, and the session and device state
 * that decide which parts of the course screen appear.
 */
public class CookieUtils {

    private static final String SESSION_COOKIE = "session_id";

    // "lang=en; session_id=abc" gives "abc"; without that cookie, "".
    public static String getSessionId(String cookieHeader) {
        for (String cookie : cookieHeader.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                return pair[1];
            }
        }
        return "";
    }

    // Popup texts are shown as HTML, where a line break has to be <br />.
    public static String formatText(String text) {
        return text.replace("\n", "<br />");
    }

    // Scripts, styles and comments have no place in a text view; no description gives "".
    public static String cleanHtml(String html) {
        if (html == null) return "";
        return html.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1>", "")
                .replaceAll("(?s)<!--.*?-->", "")
                .trim();
    }

    // In dark mode the text's own colours are dropped: dark text would not show on the dark page.
    public static String formatHtml(Context context, String html) {
        if (!ViewUtils.isDarkMode(context)) return html;
        return html.replaceAll("(?i)(?<![-\\w])color\\s*:\\s*[^;\"']*;?\\s*", "");
    }

    // A phone-sized screen (R.bool.tablet false), where the course header has no resume button.
    public static boolean isMobile() {
        return !MainApplication.getInstance().getResources().getBoolean(R.bool.tablet);
    }

    public static boolean isLoggedOut() {
        return !session().isLoggedIn();
    }

    // A session the server no longer keeps active.
    public static boolean isRestricted() {
        return !session().getActive();
    }

    private static SessionManager session() {
        return MainApplication.getInstance().getAppComponent().sessionManager();
    }
}

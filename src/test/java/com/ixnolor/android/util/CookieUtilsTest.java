/*
 * Runs the HTML and cookie helpers on fixed strings. cleanHtml strips scripts, styles, comments
 * and the surrounding spaces, and turns null into an empty string. In night mode formatHtml drops
 * color from inline styles but keeps background-color. getSessionId reads session_id from a cookie
 * header and gives an empty string when it is absent. WebViewUtils.prepareHtml adds https to
 * scheme-relative URLs and leaves relative ones as they are.
 */
package com.ixnolor.android.util;

import android.app.Application;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CookieUtilsTest {

    @Test
    public void descriptionLosesScriptsStylesAndComments() {
        assertEquals("<p>Fire drills</p>", CookieUtils.cleanHtml(
                " <script type=\"text/javascript\">alert(1)</script><style>p{}</style><!-- draft --><p>Fire drills</p> "));
        assertEquals("", CookieUtils.cleanHtml(null));
    }

    @Test
    @Config(qualifiers = "night")
    public void darkModeDropsTextColoursButKeepsBackgrounds() {
        Application app = RuntimeEnvironment.getApplication();
        String html = "<span style=\"color: #000000; background-color: #ffff00\">Exit</span>";
        assertEquals("<span style=\"background-color: #ffff00\">Exit</span>", CookieUtils.formatHtml(app, html));
    }

    @Test
    public void sessionIdIsReadFromTheCookies() {
        assertEquals("abc", CookieUtils.getSessionId("lang=en; session_id=abc"));
        assertEquals("", CookieUtils.getSessionId("lang=en"));
    }

    @Test
    public void schemeRelativeLinksGetHttpsUnderTheAssetBaseUrl() {
        assertEquals("<img src=\"https://cdn.example.com/logo.png\"><a href=\"terms.html\">",
                WebViewUtils.prepareHtml("<img src=\"//cdn.example.com/logo.png\"><a href=\"terms.html\">"));
    }
}

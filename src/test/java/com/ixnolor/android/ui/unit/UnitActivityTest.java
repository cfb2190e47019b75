/*
 * Opens UnitActivity through UnitScreen for course and unit ids from the server's data, and checks
 * navigation, completion, timed units and error handling. setUp starts the server, marks unit 302
 * as requiring completion and stores courses 1 to 3, so the screen finds them locally. Each test
 * acts through a menu item or the presenter, waits with settle, and then reads the progress and
 * course state that the server recorded.
 */
package com.ixnolor.android.ui.unit;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.ixnolor.android.AppTesting;
import com.ixnolor.android.R;
import com.ixnolor.android.ui.general.dialog.PopupUnit;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static com.ixnolor.android.AppTesting.settle;
import static com.ixnolor.android.ui.unit.UnitScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnitActivityTest {

    private LmsServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTesting.startServer(null);
        // The change comes before the courses are stored, so the stored copy already carries it.
        server.updateUnit(302, "completionRequired", true);
        UnitScreen.storeCourse(1);
        UnitScreen.storeCourse(2);
        UnitScreen.storeCourse(3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void nextSkipsTheSectionAndTheViewedUnitIsSent() {
        UnitActivity activity = open(1, 103);
        assertEquals("Fire drill", activity.getTitle().toString());

        // Passing a RoboMenuItem straight to the handler avoids inflating a real menu; settle lets
        // the move and its requests finish.
        activity.onOptionsItemSelected(new RoboMenuItem(UnitActivity.MENU_NEXT));
        settle(500);

        assertEquals("Safety test", activity.getTitle().toString());
        // Next from 103 lands on 105, and the server records 105 as last viewed, while the newest
        // progress entry is for 103, the unit that was left.
        assertEquals(105, server.getCourse(1).get("lastViewedUnitId").getAsInt());
        assertEquals(103, last(server.getProgress()).get("unitId").getAsInt());
    }

    @Test
    public void completingAUnitSubmitsItAndClosesTheScreen() {
        UnitActivity activity = open(2, 203);

        activity.onOptionsItemSelected(new RoboMenuItem(UnitActivity.MENU_COMPLETE));
        settle(500);

        JsonObject progress = last(server.getProgress());
        assertEquals(203, progress.get("unitId").getAsInt());
        assertEquals("completed", progress.get("answer").getAsString());
        assertEquals("completed", server.getUnit(203).get("status").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTimedUnitCountsDownAndCompletesByItself() {
        UnitActivity activity = open(1, 102);
        // The subtitle shows the time left as mm:ss; 00:59 right after opening means the countdown
        // is already running.
        assertEquals("00:59", activity.getSupportActionBar().getSubtitle().toString());

        // Sixty-one seconds of looper time take the countdown past zero, so the unit completes
        // without a tap; unlike the complete menu item, this leaves the screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle(500);

        assertEquals(102, last(server.getProgress()).get("unitId").getAsInt());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTimedUnitCompletingWithoutTheServerHidesTheProgress() {
        UnitActivity activity = open(1, 102);
        // With the server gone the automatic completion fails, and the check is that the progress
        // view is hidden again rather than left showing.
        server.stop();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle(500);

        // The progress bar is the last view the screen adds to its content.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(View.GONE, content.getChildAt(content.getChildCount() - 1).getVisibility());
    }

    @Test
    public void navigationStopsAtTheEndsOfTheCourse() {
        UnitActivity first = open(3, 301);
        // Course 3 runs from 301 to 302: the previous item is hidden on the first unit and the
        // next item is hidden on the last.
        assertFalse(visible(first, UnitActivity.MENU_PREVIOUS));
        assertTrue(visible(first, UnitActivity.MENU_NEXT));

        UnitActivity last = open(3, 302);
        assertTrue(visible(last, UnitActivity.MENU_PREVIOUS));
        assertFalse(visible(last, UnitActivity.MENU_NEXT));
        // Calling the presenter directly shows that a move past the end is refused with a toast,
        // not only hidden in the menu.
        last.presenter.navigateNext();
        assertEquals("There is no other unit.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNetworkErrorShowsTheOfflinePopupAndOtherErrorsTheErrorMessage() {
        UnitActivity activity = open(1, 103);

        // Errors are told apart by type: an IllegalStateException only toasts general_error, while
        // an IOException opens the PopupUnit overlay.
        activity.presenter.onLoadError(new IllegalStateException());
        assertEquals(activity.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());

        activity.presenter.onLoadError(new IOException());
        // The popup arrives through a fragment transaction, so the looper needs a moment before
        // the lookup.
        settle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_overlay) instanceof PopupUnit);
    }

    /**
     * Runs create and then prepare on a fresh RoboMenu, in the order the framework uses, so items
     * hidden during prepare read as hidden.
     */
    private static boolean visible(UnitActivity activity, int item) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    /**
     * Returns the newest entry; it throws an index error if the server recorded no progress at
     * all.
     */
    private static JsonObject last(List<JsonObject> items) {
        return items.get(items.size() - 1);
    }
}

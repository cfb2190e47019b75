/*
 * Tests CourseActivity under Robolectric against an LmsServer loaded from a JSON fixture, judging
 * only what the screen shows. Each test first stores its course and then builds the screen.
 * Helpers read unit titles from the visible RecyclerView rows, tap a row by its title, and read
 * the text of the newest view in the overlay container. The assertions check titles, progress and
 * the completion ribbon. They also check that a reused row drops its old colour, and which taps
 * start UnitActivity and which show a popup.
 */
package com.ixnolor.android.ui.course;

import static com.ixnolor.android.AppTesting.startServer;
import static com.ixnolor.android.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.ui.course.tabs.unit_list.UnitsAdapter;
import com.ixnolor.android.ui.unit.UnitActivity;
import com.ixnolor.lmsserver.LmsServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class CourseActivityTest {

    private LmsServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server built from the fixture, and tearDown stops it.
        server = startServer(new File("src/test/resources/course-screen-data.json"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // The screen first shows the stored copy, so the course is stored as an earlier visit left it.
    public static CourseActivity open(int courseId) {
        // The course is fetched and stored first, with the callback filling a one-slot array, and
        // the helper waits for it to arrive. Only then is the screen built from its own intent,
        // and the helper waits again until unit rows are laid out.
        Course[] stored = new Course[1];
        MainApplication.getInstance().getAppComponent().lmsDataManager().getCourseWithUnits(courseId, true)
                .subscribe(course -> stored[0] = course);
        waitFor(() -> stored[0] != null);
        CourseActivity activity = Robolectric.buildActivity(CourseActivity.class,
                CourseActivity.createIntent(MainApplication.getInstance(), courseId)).setup().get();
        waitFor(() -> !unitTitles(activity).isEmpty());
        return activity;
    }


    /**
     * Reads only the rows that are currently attached as children of the RecyclerView, in their
     * on-screen order.
     */
    private static List<String> unitTitles(CourseActivity activity) {
        RecyclerView units = activity.findViewById(R.id.recycler_view_units);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < units.getChildCount(); i++) {
            titles.add(((TextView) units.getChildAt(i).findViewById(R.id.unit_title)).getText().toString());
        }
        return titles;
    }

    private static String text(CourseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row with that title, then waits until either a popup text appears or an activity
     * has been started.
     */
    private static void tap(CourseActivity activity, String unitTitle) {
        RecyclerView units = activity.findViewById(R.id.recycler_view_units);
        units.getChildAt(unitTitles(activity).indexOf(unitTitle)).performClick();
        waitFor(() -> popupText(activity) != null || shadowOf(activity).peekNextStartedActivity() != null);
    }

    /**
     * Follows the last child at every level of the overlay down to a leaf. It returns that leaf's
     * text if the leaf is a TextView, and null otherwise.
     */
    private static String popupText(CourseActivity activity) {
        View view = activity.findViewById(R.id.container_overlay);
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) view;
            view = group.getChildAt(group.getChildCount() - 1);
        }
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsTheCourseWithItsSectionsAndUnits() {
        CourseActivity activity = open(11);

        assertEquals("Forklift operation", text(activity, R.id.text_view_toolbar_title));
        // The title and the percentage come from course 11 in the fixture.
        assertEquals("45%", text(activity, R.id.progress_percentage));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_ribbon).getVisibility());
        // Section titles and unit titles share one list, in course order.
        assertEquals(Arrays.asList("Basics", "Introduction", "Controls", "Loading a pallet", "Check", "Final check"),
                unitTitles(activity));
    }

    @Test
    public void aCompletedCourseShowsTheRibbonInPlaceOfThePercentage() {
        CourseActivity completed = open(12);
        // For course 12 the ribbon is shown, and the percentage is hidden with INVISIBLE rather
        // than removed from the layout.
        assertEquals(View.VISIBLE, completed.findViewById(R.id.image_ribbon).getVisibility());
        assertEquals(View.INVISIBLE, completed.findViewById(R.id.progress_percentage).getVisibility());
    }

    @Test
    public void aNewUnitListShowsNoStatusOfTheUnitsBefore() {
        // A stored status of 50 for unit 1102 makes the screen draw that row with a download
        // status.
        UnitDownloadStatus downloaded = new UnitDownloadStatus();
        downloaded.setUnitId(1102);
        downloaded.setCourseId(11);
        downloaded.setStatus(50);
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(downloaded));
        CourseActivity activity = open(11);

        // "Controls" (1102) was third in the list; now a unit not downloaded is.
        UnitsAdapter adapter = (UnitsAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view_units)).getAdapter();
        // The adapter is given three new units with ids 1 to 3. The third row reuses the view of
        // the earlier row, and it must fall back to the default title colour.
        adapter.setUnits(Arrays.asList(new Gson().fromJson("[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\"},"
                + "{\"id\":3,\"name\":\"C\",\"status\":\"incomplete\"}]", CourseUnit[].class)));
        adapter.notifyDataSetChanged();
        waitFor(() -> unitTitles(activity).equals(Arrays.asList("A", "B", "C")));
        TextView title = ((RecyclerView) activity.findViewById(R.id.recycler_view_units)).getChildAt(2).findViewById(R.id.unit_title);
        assertEquals(activity.getColor(R.color.unit_title_status_default), title.getCurrentTextColor());
    }

    @Test
    public void anAllowedUnitOpensAndOneAfterAnIncompleteUnitShowsThePopup() {
        CourseActivity activity = open(11);

        // Controls is allowed, so tapping it starts UnitActivity with unit_id 1102.
        tap(activity, "Controls");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnitActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1102, started.getIntExtra("unit_id", 0));

        // Loading a pallet comes after an incomplete unit, so the order popup appears and no
        // activity starts.
        tap(activity, "Loading a pallet");
        assertEquals("Complete the previous units first.", popupText(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aUnitOfACourseWithAnUnmetPrerequisiteListsThePrerequisite() {
        CourseActivity activity = open(13);

        tap(activity, "Narrow aisles");
        // The popup lists course 13's unmet prerequisite by number and name; trim drops the
        // surrounding whitespace before the comparison.
        assertEquals("To view this unit, first complete:\n\n1. Forklift operation", popupText(activity).trim());
    }
}

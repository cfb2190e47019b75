/*
 * Tests CourseViewModel against a local LMS server that is started from the course screen data
 * file before each test and stopped after it. The course helper turns JSON fragments into Course
 * objects with Gson. Four tests call the view model's deciders directly: action label, incomplete
 * units, completion and completion change. The asynchronous tests subscribe to
 * observeCourseResource or observeUnit before starting a load, then poll with waitFor until the
 * expected number of results has been collected.
 */
package com.ixnolor.android.ui.course;

import static com.ixnolor.android.AppTesting.startServer;
import static com.ixnolor.android.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.entity.ApiResource;
import com.ixnolor.android.ui.course.CourseViewModel.ErrorType;
import com.ixnolor.lmsserver.LmsServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class CourseViewModelTest {

    /**
     * A rules fragment naming one prerequisite course. Appended to a course fragment, it gives the
     * course prerequisite rules, and the tests expect those rules to turn a failed load into
     * ERROR_COURSE_VIEW instead of ERROR_GENERAL.
     */
    private static final String PREREQUISITE = "\"rules\":{\"prerequisiteCourses\":[{\"id\":11,\"name\":\"Forklift operation\",\"ruleSet\":1}]}";

    private LmsServer server;
    private CourseViewModel viewModel;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server and view model, and tearDown stops the server even in
        // tests that stop it early to cut the network.
        server = startServer(new File("src/test/resources/course-screen-data.json"));
        viewModel = new CourseViewModel();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Course course(String json) {
        // Wraps the fragment in braces so callers pass only the fields. For example, course("")
        // parses {}, so every field keeps its Gson default.
        return new Gson().fromJson("{" + json + "}", Course.class);
    }

    @Test
    public void actionLabelFollowsStartAndCompletion() {
        // The asserts fix the rule. Without lastAccess the label is start, even for a completed
        // course. With lastAccess, status "Completed" gives goto, while "failed" or no status
        // gives resume.
        assertEquals(R.string.course_start, viewModel.getActionLabelRes(course("\"status\":\"completed\"")));
        assertEquals(R.string.course_goto, viewModel.getActionLabelRes(course("\"lastAccess\":1,\"status\":\"Completed\"")));
        assertEquals(R.string.course_resume, viewModel.getActionLabelRes(course("\"lastAccess\":1,\"status\":\"failed\"")));
        assertEquals(R.string.course_resume, viewModel.getActionLabelRes(course("\"lastAccess\":1")));
    }

    @Test
    public void incompleteUnitsAreCounted() {
        // A unit with no completionStatus counts as incomplete, just like "incomplete". Of ids 1,
        // 2 and 3, only 2 and 3 count, which gives 2.
        Course course = course("\"units\":[{\"id\":1,\"completionStatus\":\"completed\"},{\"id\":2},{\"id\":3,\"completionStatus\":\"incomplete\"}]");
        viewModel.setCourse(course);
        assertEquals(2, viewModel.countIncompleteUnits());
        assertTrue(viewModel.hasIncompleteUnits(course.getUnits()));

        Course done = course("\"units\":[{\"id\":1,\"completionStatus\":\"completed\"}]");
        assertFalse(viewModel.hasIncompleteUnits(done.getUnits()));
        // A null unit list has no incomplete units, and a course with no units counts 0.
        assertFalse(viewModel.hasIncompleteUnits(null));
        viewModel.setCourse(course(""));
        assertEquals(0, viewModel.countIncompleteUnits());
    }

    @Test
    public void completedByStatusOrByRulesAndChangedOnlyAfterAnIncompleteLoad() {
        // Only the exact lowercase status "completed" counts, and null is not completed. Under
        // completionRules "all_units", one completed unit with no status is enough, but adding
        // unit 2 with no completionStatus makes the course not completed.
        assertFalse(viewModel.isCourseCompleted(null));
        assertTrue(viewModel.isCourseCompleted(course("\"status\":\"completed\"")));
        assertFalse(viewModel.isCourseCompleted(course("\"status\":\"Completed\"")));
        String allUnits = "\"rules\":{\"completionRules\":\"all_units\"},\"units\":[{\"id\":1,\"completionStatus\":\"completed\"}";
        assertTrue(viewModel.isCourseCompleted(course(allUnits + "]")));
        assertFalse(viewModel.isCourseCompleted(course(allUnits + ",{\"id\":2}]")));

        // The same completed course reports a change while the loaded flag is false, and no change
        // once it is true.
        viewModel.setLoadedFlag(false);
        assertTrue(viewModel.hasCompletionChanged(course("\"status\":\"completed\"")));
        viewModel.setLoadedFlag(true);
        assertFalse(viewModel.hasCompletionChanged(course("\"status\":\"completed\"")));
    }

    @Test
    public void aFailedLoadIsAGeneralErrorUnlessThePrerequisitesBlockTheCourse() {
        List<ApiResource<Course>> results = new ArrayList<>();
        // Subscribes before any load so that each emitted resource is recorded in order.
        viewModel.observeCourseResource().subscribe(results::add);
        // The server has no course 99 and answers 404.
        viewModel.setCourseId(99);

        // The course set before the load decides the error. Id 12 has no rules, so the result is
        // ERROR_GENERAL with null data.
        viewModel.setCourse(course("\"id\":12"));
        viewModel.loadCourse(true, true);
        waitFor(() -> results.size() == 1);
        assertEquals(ErrorType.ERROR_GENERAL, results.get(0).getError());
        assertNull(results.get(0).getData());

        // With prerequisite rules the error becomes ERROR_COURSE_VIEW, and assertSame shows the
        // result carries the very instance that was set, not a copy.
        Course blocked = course("\"id\":13," + PREREQUISITE);
        viewModel.setCourse(blocked);
        viewModel.loadCourse(true, true);
        waitFor(() -> results.size() == 2);
        assertEquals(ErrorType.ERROR_COURSE_VIEW, results.get(1).getError());
        assertSame(blocked, results.get(1).getData());
    }

    @Test
    public void aStoredCourseThatTheServerRefusesIsCheckedFromTheStore() {
        List<ApiResource<Course>> results = new ArrayList<>();
        viewModel.observeCourseResource().subscribe(results::add);
        // Stored from the course list (no units yet), then gone from the server (404).
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(course("\"id\":99," + PREREQUISITE)));
        viewModel.setCourseId(99);

        // No course is set on the view model here, yet the result carries id 99, so the course
        // checked for prerequisites is the one read from Realm.
        viewModel.loadCourse(false, false);
        waitFor(() -> !results.isEmpty());
        assertEquals(ErrorType.ERROR_COURSE_VIEW, results.get(0).getError());
        assertEquals(99, results.get(0).getData().getId());
    }

    @Test
    public void aRefreshThatCannotReachTheServerShowsTheStoredCourse() {
        List<ApiResource<Course>> results = new ArrayList<>();
        viewModel.observeCourseResource().subscribe(results::add);
        // Stores course 11 with one unit, then stops the server so the refresh cannot reach it.
        // The load still ends in SUCCESS with the stored course.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(course("\"id\":11,\"units\":[{\"id\":1101}]")));
        viewModel.setCourseId(11);
        server.stop();

        viewModel.loadCourse(true, false);
        waitFor(() -> !results.isEmpty());
        assertEquals(ApiResource.Status.SUCCESS, results.get(0).getStatus());
        assertEquals(11, results.get(0).getData().getId());
    }

    @Test
    public void aUnitCheckThatCannotReachTheServerIsUnavailableOffline() {
        // The server is stopped before the unit load. The result is ERROR_UNIT_UNAVAILABLE_OFFLINE
        // with null data, even though the course has prerequisite rules.
        server.stop();
        List<ApiResource<CourseUnit>> results = new ArrayList<>();
        viewModel.observeUnit().subscribe(results::add);
        Course course = course("\"id\":13," + PREREQUISITE + ",\"units\":[{\"id\":1301}]");
        viewModel.setCourse(course);

        viewModel.loadUnit(course.getUnits().get(0));
        waitFor(() -> !results.isEmpty());
        assertEquals(ErrorType.ERROR_UNIT_UNAVAILABLE_OFFLINE, results.get(0).getError());
        assertNull(results.get(0).getData());
    }
}

/*
 * Tests two kinds of rule: when a course counts as completed, and when a course or unit may be
 * opened. Completion is judged by the static CompletionRules.isCompleted on a course parsed from
 * lenient JSON. Access goes through LessonAccessChecker for prerequisites and
 * SequentialAccessChecker for unit order. Both checkers read stored courses through an
 * LmsDataManager over a RealmDatabase and return an observable AccessResult, which the test blocks
 * on.
 */
package com.ixnolor.android.data.access.rules;

import static com.ixnolor.android.data.access.rules.CompletionRules.isCompleted;
import static com.ixnolor.android.data.access.rules.LessonAccessChecker.AccessResult.*;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.access.rules.LessonAccessChecker.AccessResult;
import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.model.db.Course;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {

    /**
     * Short aliases keep the expected results readable in the assertions.
     */
    private static final AccessResult PREREQUISITES = CANNOT_VIEW_DUE_TO_PREREQUISITES_RULE;
    private static final AccessResult SEQUENTIAL = CANNOT_VIEW_DUE_TO_SEQUENTIAL_RULE;

    // 11 and 13 completed (any case), 12 a section, 14 failed
    private static final String UNITS = "units:[{id:11,completionStatus:Completed},{id:12,section:true},"
            + "{id:13,completionStatus:completed},{id:14,completionStatus:failed}]";

    private static Course course(String json) {
        return new Gson().fromJson("{" + json + "}", Course.class);
    }

    /**
     * Puts the rule value, plus any extra rule fields written after it, into course 1 with the
     * shared units, so each call varies only the rule.
     */
    private static boolean completed(String rule) {
        return isCompleted(course("id:1,rules:{completionRules:" + rule + "}," + UNITS));
    }

    @Test
    public void completionRules() {
        // all_units fails because unit 14 failed. The next line passes because its only
        // non-section unit is completed, and that status is written in capitals.
        assertFalse(completed("all_units"));
        assertTrue(isCompleted(course("rules:{completionRules:all_units},units:[{completionStatus:COMPLETED},{section:true}]")));
        // certain_units passes once the named units 11 and 13 are completed; the failed unit 14 is
        // not named, so it does not count.
        assertTrue(completed("certain_units,completeUnits:[{unitId:11},{unitId:13}]"));
        // test_passed on unit 14 fails because that unit's status is failed.
        assertFalse(completed("test_passed,completeUnits:[{unitId:14}]"));
        // no units named: every unit is required
        assertFalse(completed("certain_units,completeUnits:[]"));
        // 2 of 3 units, sections left out: 67%
        assertTrue(completed("unit_percentage,unitPercentage:67"));
        // The cut lies between 67 and 68. Two of three units is 66.67%, which meets 67 but not 68,
        // so the share is taken as 67 before the comparison.
        assertFalse(completed("unit_percentage,unitPercentage:68"));
        // An unknown rule name fails, and so does a course without rules. An all_units course with
        // an empty unit list fails too.
        assertFalse(completed("unknown"));
        assertFalse(isCompleted(course("id:1," + UNITS)));
        assertFalse(isCompleted(course("rules:{completionRules:all_units},units:[]")));
    }

    @Test
    public void prerequisiteAndSequentialRules() {
        RealmDatabase database = new RealmDatabase(RuntimeEnvironment.getApplication());
        // Course 1 is stored as completed and course 2 without a status; the prerequisite checks
        // read these stored courses.
        database.saveCourses(Arrays.asList(course("id:1,status:completed"), course("id:2"))).toBlocking().first();
        LmsDataManager manager = new LmsDataManager(null, database);

        assertEquals(CAN_VIEW, access(manager, "{id:1}"));
        // Both courses in one group must be completed, and course 2 is not.
        assertEquals(PREREQUISITES, access(manager, "{id:1,ruleSet:1},{id:2,ruleSet:1}"));
        // groups are alternatives
        assertEquals(CAN_VIEW, access(manager, "{id:2,ruleSet:1},{id:1,ruleSet:2}"));
        // a course that is not stored counts as not completed
        assertEquals(PREREQUISITES, access(manager, "{id:9}"));

        // Unit 31 is completed, 32 is a section, and 33 and 34 have no status; the course carries
        // an empty rules object.
        Course course = course("id:3,rules:{},units:[{id:31,completionStatus:completed},{id:32,section:true},{id:33},{id:34}]");
        assertEquals(CAN_VIEW, sequential(manager, course, 0));
        // the section before it is skipped
        assertEquals(CAN_VIEW, sequential(manager, course, 2));
        // Unit 34 follows the incomplete unit 33, so it is blocked by order.
        assertEquals(SEQUENTIAL, sequential(manager, course, 3));
        // Course 4 requires the incomplete course 2. For its second unit the sequential checker
        // reports this prerequisite result rather than the order result.
        assertEquals(PREREQUISITES, sequential(manager, course("id:4,rules:{prerequisites:[{id:2}]},units:[{},{}]"), 1));
    }

    /**
     * Puts the given prerequisite entries into course 5 and runs the course-level access check.
     */
    private static AccessResult access(LmsDataManager manager, String prerequisites) {
        Course course = course("id:5,rules:{prerequisites:[" + prerequisites + "]}");
        return new LessonAccessChecker(manager, course).checkAccess().toBlocking().first();
    }

    /**
     * Runs the order check for the unit at the given index of the course's unit list.
     */
    private static AccessResult sequential(LmsDataManager manager, Course course, int unit) {
        return new SequentialAccessChecker(manager, course, course.getUnits().get(unit))
                .checkAccessSequentially(course).toBlocking().first();
    }
}

/*
 * Walks test units through the unit screen. openTest pauses animation frames, starts the server
 * and applies a per-test change to its data. It then stores the course, starts the screen and
 * keeps the screen's controller and the TestFragment it holds. Each question lives in a child
 * fragment in container_test_question, so question() looks it up again after every step; start and
 * next click buttons there and settle briefly. The tests check the score and status the server
 * got, the result fragment shown, the progress queued locally when the server is down, and
 * submission after a pause.
 */
package com.ixnolor.android.ui.unit.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixnolor.android.AppTesting;
import com.ixnolor.android.R;
import com.ixnolor.android.data.model.entity.UnitProgress;
import com.ixnolor.android.ui.question.test_passed.TestPassedFragment;
import com.ixnolor.android.ui.unit.UnitActivity;
import com.ixnolor.android.ui.unit.UnitScreen;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.Consumer;

import io.realm.Realm;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestFragmentTest {

    /**
     * The controller is kept so a test can pause and resume the activity.
     */
    private ActivityController<UnitActivity> screen;
    private TestFragment test;

    private View question() {
        // Looked up on each call, because the question shown changes after every next.
        return test.getChildFragmentManager().findFragmentById(R.id.container_test_question).getView();
    }

    // The unit screen of a test unit of the stand-in's data (after the given change), as the course screen opens it.
    private LmsServer openTest(int courseId, int unitId, Consumer<LmsServer> change) throws Exception {
        // Animation frames would otherwise run the test's timer out at once.
        ShadowChoreographer.setPaused(true);
        LmsServer server = AppTesting.startServer(null);
        // The change is applied before storeCourse, so the stored unit already carries it.
        change.accept(server);
        UnitScreen.storeCourse(courseId);
        screen = UnitScreen.start(courseId, unitId);
        // The cast fails if the unit in container_unit is not a test.
        test = (TestFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.container_unit);
        return server;
    }

    private void start() {
        question().findViewById(R.id.button_test_start).performClick();
        AppTesting.settle(50);
    }

    private void next() {
        question().findViewById(R.id.button_question_next).performClick();
        AppTesting.settle(50);
    }

    // Taps rows up until they read top to bottom as given.
    private static void order(LinearLayout list, String... texts) {
        // For each position in turn, the row with that text is found at or below the position and
        // clicked until it gets there; rows B, C, A ordered as A, B, C move A from 2 to 1 to 0,
        // after which B and C already fit.
        for (int position = 0; position < texts.length; position++) {
            for (int i = position; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row).getText().toString().equals(texts[position])) {
                    // This loop ends only if each click moves the row up.
                    while (list.indexOfChild(row) > position) {
                        row.performClick();
                    }
                }
            }
        }
    }

    @Test
    public void answeredTestIsScoredSubmittedAndShowsItsResult() throws Exception {
        LmsServer server = openTest(1, 105, data -> { });

        start();
        LinearLayout options = question().findViewById(R.id.container_question_options);
        ((CheckBox) options.getChildAt(0)).setChecked(true);
        ((CheckBox) options.getChildAt(2)).setChecked(true);
        next();
        order(question().findViewById(R.id.container_question_items), "Raise the alarm", "Leave the building", "Go to the meeting point");
        next();
        ((EditText) question().findViewById(R.id.edit_question_answer)).setText("The assembly point");
        next();
        // Wrong: the feedback shows first, the second step goes on.
        ((EditText) question().findViewById(R.id.edit_question_answer)).setText("Throw water on it");
        next();
        assertEquals(View.VISIBLE, test.getView().findViewById(R.id.feedback_view).getVisibility());
        next();
        order(question().findViewById(R.id.container_question_right), "Water", "Foam");
        next();
        order(question().findViewById(R.id.container_question_items), "Blocked exit", "Loose cable", "Open drawer");
        next();
        // The longer settle gives the submission time to reach the server.
        AppTesting.settle(500);

        JsonObject submitted = server.getProgress().get(0);
        assertEquals(83, submitted.get("score").getAsInt());
        assertEquals("completed", submitted.get("status").getAsString());
        // After submission, the result fragment takes the place of the question in its container.
        assertTrue(test.getChildFragmentManager().findFragmentById(R.id.container_test_question) instanceof TestPassedFragment);
        server.stop();
    }

    @Test
    public void aTestSubmittedWithoutTheServerShowsTheLocalResultAndQueuesTheProgress() throws Exception {
        LmsServer server = openTest(2, 202, data -> { });
        // The test loads first and the server stops after, so only the submission fails.
        server.stop();

        start();
        ((CheckBox) ((LinearLayout) question().findViewById(R.id.container_question_options)).getChildAt(0)).setChecked(true);
        next();
        AppTesting.settle(500);

        assertTrue(test.getChildFragmentManager().findFragmentById(R.id.container_test_question) instanceof TestPassedFragment);
        // Exactly one UnitProgress row for 202 is kept in Realm, while the server got nothing.
        assertEquals(1, Realm.getDefaultInstance().where(UnitProgress.class).equalTo("unitId", 202).count());
        assertTrue(server.getProgress().isEmpty());
    }

    @Test
    public void aTimeLimitRunningOutWhileTheScreenIsPausedSubmitsTheTestOnResuming() throws Exception {
        LmsServer server = openTest(1, 105, data -> { });

        start();
        screen.pause();
        // Eleven minutes of looper time pass while the activity is paused; the submission is only
        // checked after resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        screen.resume();
        AppTesting.settle(500);

        assertEquals(105, server.getProgress().get(0).get("unitId").getAsInt());
        server.stop();
    }

    @Test
    public void aRightAnswerToAQuestionWithoutWeightIsSubmitted() throws Exception {
        LmsServer server = openTest(2, 202, data -> {
            // Drops weight from the first question of unit 202 and writes the array back, before
            // openTest stores the course.
            JsonArray questions = data.getUnit(202).getAsJsonArray("questions");
            questions.get(0).getAsJsonObject().remove("weight");
            data.updateUnit(202, "questions", questions);
        });

        start();
        ((CheckBox) ((LinearLayout) question().findViewById(R.id.container_question_options)).getChildAt(0)).setChecked(true);
        next();
        AppTesting.settle(500);

        // An unweighted right answer is still submitted, with a score of 0.
        assertEquals(0, server.getProgress().get(0).get("score").getAsInt());
        server.stop();
    }
}

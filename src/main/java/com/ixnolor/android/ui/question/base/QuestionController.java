package com.ixnolor.android.ui.question.base;

/**
 * Stops what a question screen is playing when the test's time runs out.
 */
public interface QuestionController {

    void stop();
}

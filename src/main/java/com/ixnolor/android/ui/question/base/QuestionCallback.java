package com.ixnolor.android.ui.question.base;

/**
 * What a question screen tells the test about its feedback.
 */
public interface QuestionCallback {

    void showFeedback(String feedback);

    void onFinishFeedback();

    void onDismiss();

    void onReset();
}

/*
 * Exposes three stored quiz settings through getters only; the pass score is an Integer, so it can
 * be null and callers must allow for that.
 */
package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * Settings of a test unit or of one question.
 */
public class QuizSettings extends RealmObject {

    private Integer passScore;
    private boolean freeNavigation;
    private boolean feedbackEnabled;

    public QuizSettings() {
    }

    public Integer getPassScore() {
        return passScore;
    }

    public boolean isFreeNavigation() {
        return freeNavigation;
    }

    public boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }
}

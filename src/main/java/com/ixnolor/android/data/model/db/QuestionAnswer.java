package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * The answer given to one question, sent with the test's progress.
 */
public class QuestionAnswer extends RealmObject {

    private Integer questionId;
    private QuizAnswers answer;

    public QuestionAnswer() {
    }

    public void setQuestionId(Integer questionId) {
        this.questionId = questionId;
    }

    public void setAnswer(QuizAnswers answer) {
        this.answer = answer;
    }
}

/*
 * Bundles a question's text with two QuizAnswers sets, its options and its answers, plus its own
 * QuizSettings and a weight. Each field has a getter and none is set through this class.
 */
package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;

/**
 * One question of a test unit. The type (1 to 6) decides how answers are checked.
 */
public class Question extends RealmObject {

    private Integer id;
    private int type;
    private String text;
    private QuizAnswers options;
    private QuizAnswers answers;
    private QuizSettings settings;
    /**
     * Boxed, so a question without a weight reads null rather than 0.
     */
    private Integer weight;

    public Question() {
    }

    public Integer getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public QuizAnswers getOptions() {
        return options;
    }

    public QuizAnswers getAnswers() {
        return answers;
    }

    public QuizSettings getSettings() {
        return settings;
    }

    public Integer getWeight() {
        return weight;
    }
}

package com.ixnolor.android.data.model.entity;

/**
 * One keyword answer of a free-text question: "|"-separated words, a type that may negate the
 * match, and the points it is worth.
 */
public class AnswerEntry {

    private String words;
    private String type;
    private int points;

    public AnswerEntry() {
    }

    public String getWords() {
        return words;
    }

    public String getType() {
        return type;
    }

    public int getPoints() {
        return points;
    }
}

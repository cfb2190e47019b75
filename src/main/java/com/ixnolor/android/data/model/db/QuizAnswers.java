package com.ixnolor.android.data.model.db;

import android.util.Pair;

import com.ixnolor.android.data.model.entity.AnswerEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Answers to one question: a question's options or correct answers, or what the user gave.
 * Plain values are key to text; matching (type 5) and row (type 6) answers are rows of values,
 * where a matching answer's first two rows are its left and right sides.
 */
public class QuizAnswers {

    private LinkedHashMap<String, String> values;
    private LinkedHashMap<String, LinkedHashMap<String, String>> answerValues;
    private HashMap<String, AnswerEntry> answerEntries;
    private int viewCount;

    public QuizAnswers() {
    }

    public LinkedHashMap<String, String> getValues() {
        return values;
    }

    public void setValues(LinkedHashMap<String, String> values) {
        this.values = values;
    }

    public LinkedHashMap<String, LinkedHashMap<String, String>> getAnswerValues() {
        return answerValues;
    }

    public void setAnswerValues(LinkedHashMap<String, LinkedHashMap<String, String>> answerValues) {
        this.answerValues = answerValues;
    }

    public LinkedHashMap<String, LinkedHashMap<String, String>> getNestedValues() {
        return answerValues;
    }

    public Pair<LinkedHashMap<String, String>, LinkedHashMap<String, String>> getPairs() {
        List<LinkedHashMap<String, String>> rows = answerValues != null
                ? new ArrayList<>(answerValues.values())
                : new ArrayList<>();
        return Pair.create(rows.size() > 0 ? rows.get(0) : null, rows.size() > 1 ? rows.get(1) : null);
    }

    public HashMap<String, AnswerEntry> getAnswerEntries() {
        return answerEntries;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }
}

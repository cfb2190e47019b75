/*
 * Grades one submitted answer set against the question it was built with, choosing a matching
 * strategy from the question's numeric type code. Checked-option, ordered, row-key and pair
 * questions compare the submitted map keys or values with the question's options or answers.
 * Free-text questions score keyword matches against a pass threshold. The context is used only to
 * show the keyword score as a toast and may be null.
 */
package com.ixnolor.android.data.access.rules;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.ixnolor.android.data.model.db.QuizAnswers;
import com.ixnolor.android.data.model.db.QuizSettings;
import com.ixnolor.android.data.model.db.Question;
import com.ixnolor.android.data.model.entity.AnswerEntry;
import com.ixnolor.android.util.RxFilters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class that checks quiz answers against the question's correct answers.
 */
public class QuizAnswerChecker {

    protected Question question;

    protected Context context;

    public QuizAnswerChecker(Question question, Context context) {
        this.question = question;
        this.context = context;
    }

    public Question getQuestion() {
        return question;
    }

    /**
     * Attemps to match the quiz answers.
     *
     * @return True if this is the questions correct answer, false otherwise.
     */
    public boolean checkAnswer(QuizAnswers answers) {
        // Type codes: 1 is checked options, 2 is ordered values, 3 and 4 are free text, 5 is pairs
        // and 6 is row keys; any other code is graded as wrong.
        switch (question.getType()) {
            case 1:
                // The keys of the answer map are the chosen option numbers and the values are
                // ignored; a key that is not an integer string makes Integer.valueOf throw
                // NumberFormatException.
                LinkedHashMap<String, String> answerData = answers.getValues();
                ArrayList<Integer> checked = new ArrayList<>();

                if (answerData != null)
                    for (String key : answerData.keySet()) {
                        Integer parsed = Integer.valueOf(key);

                        if (parsed != null)
                            checked.add(parsed);
                    }

                return matchesCheckedOptions(checked);
            case 3:
            case 4:
                HashMap<String, String> map = answers.getValues();
                // Only the value of the first key in iteration order is graded. With no answer the
                // empty string is scored, which still passes when the pass score is 0.
                String input = "";

                if (map != null) {
                    Iterator<String> iterator = map.keySet().iterator();
                    if (iterator.hasNext()) {
                        String value = map.get(iterator.next());
                        if (value != null)
                            input = value;
                    }
                }

                return matchesKeywords(input);
            case 2:
                return matchesOrderedAnswers(answers.getValues());

            case 6:
                return matchesRowKeys(answers.getNestedValues());
            case 5:
                return matchesPairs(answers);
        }
        return false;
    }


    /**
     * Walks the option values in map order and requires the answer at the same position to match,
     * ignoring case. For example, options [red, blue] accept [Red, BLUE, green], since answers
     * beyond the option count are not checked, but reject [blue, red] or [red].
     */
    public boolean matchesOrderedAnswers(LinkedHashMap<String, String> answers) {
        if (answers == null)
            return false;

        ArrayList<String> answerArray = new ArrayList<>(answers.values());
        int i = 0;

        for (String correctAnswer : getQuestion().getOptions().getValues().values()) {
            if (answerArray.size() > i && answerArray.get(i).equalsIgnoreCase(correctAnswer))
                i++;
            else
                return false;
        }

        return true;
    }

    /**
     * The correct-answer keys are read as consecutive pairs (0,1), (2,3) and so on. Each key is
     * looked up in the left column, else in the right, and a pair is correct only when both keys
     * sit at the same position. For example, correct keys [a, x, b, y] with left [a, b] and right
     * [x, y] match. An odd key count fails, and an empty list of correct keys passes.
     */
    public boolean matchesPairs(QuizAnswers answers) {
        Pair<LinkedHashMap<String, String>, LinkedHashMap<String, String>> pair = answers.getPairs();

        LinkedHashMap<String, String> left = pair.first;
        LinkedHashMap<String, String> right = pair.second;
        if (left != null && right != null) {
            List<String> leftKeys = new ArrayList<>(left.keySet());
            List<String> rightKeys = new ArrayList<>(right.keySet());
            List<String> correctAnswers = new ArrayList<>(getQuestion().getAnswers().getValues().keySet());

            int count = correctAnswers.size();
            for (int i = 0; i < count; i += 2) {
                String first = correctAnswers.get(i);

                if (count <= i + 1)
                    return false;
                String second = correctAnswers.get(i + 1);

                int firstIndex = leftKeys.indexOf(first);
                if (firstIndex < 0)
                    firstIndex = rightKeys.indexOf(first);


                int secondIndex = leftKeys.indexOf(second);
                if (secondIndex < 0)
                    secondIndex = rightKeys.indexOf(second);

                if (firstIndex >= 0 && secondIndex >= 0 && firstIndex == secondIndex)
                    continue;

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Correct options are those whose value is exactly "on". The counts must match and every
     * correct number must be checked, so correct {1, 3} accepts [3, 1] but rejects [1] or [1, 3,
     * 4].
     */
    public boolean matchesCheckedOptions(ArrayList<Integer> checked) {
        if (checked == null)
            return false;

        ArrayList<Integer> correctAnswers = new ArrayList<>();

        for (Map.Entry<String, String> statement : getQuestion().getOptions().getValues().entrySet()) {
            String string = statement.getValue();
            if (string != null && string.equals("on"))
                correctAnswers.add(Integer.valueOf(statement.getKey()));
        }

        if (correctAnswers.size() != checked.size())
            return false;

        for (Integer num : correctAnswers) {
            if (!checked.contains(num))
                return false;
        }

        return true;
    }

    /**
     * From each submitted row, the first key of its inner map is taken in row order and compared
     * with the question's answer keys sorted numerically. The sizes must match, and an empty row
     * or a null key fails.
     */
    public boolean matchesRowKeys(LinkedHashMap<String, LinkedHashMap<String, String>> items) {
        if (items == null)
            return false;

        List<Object> onlyKeys = sortedAnswerKeys(getQuestion().getAnswers());
        if (onlyKeys == null)
            return false;

        ArrayList<Object> objects = new ArrayList<>();
        for (LinkedHashMap<String, String> linkedHashMap : items.values()) {
            Object[] keyArray = linkedHashMap.keySet().toArray();

            if (keyArray.length < 1)
                return false;

            objects.add(keyArray[0]);
        }

        if (onlyKeys.size() != objects.size())
            return false;

        for (int i = 0; i < onlyKeys.size(); i++) {
            Object expected = onlyKeys.get(i);
            Object actual = objects.get(i);

            if (!(expected == null || actual == null) && expected.equals(actual)) {
                continue;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when the question has no answers, which the caller treats as wrong. Keys stay
     * strings but are ordered by integer value, so "2" comes before "10".
     */
    private List<Object> sortedAnswerKeys(QuizAnswers answers) {
        if (answers == null)
            return null;

        Set<String> keySet = answers.getValues().keySet();
        ArrayList<Object> result = new ArrayList(keySet);
        Collections.sort(result, (firstKey, secondKey) -> compareKeys(firstKey, secondKey));
        return result;
    }

    /**
     * Accepts Integer or numeric string keys; any other key makes parseInt throw
     * NumberFormatException.
     */
    private int compareKeys(Object firstKey, Object secondKey) {
        return Integer.compare(firstKey instanceof Integer
                ? (Integer) firstKey
                : Integer.parseInt(firstKey.toString()), secondKey instanceof Integer
                ? (Integer) secondKey
                : Integer.parseInt(secondKey.toString()));
    }

    /**
     * Each answer entry holds alternatives separated by '|'. Every non-empty alternative is
     * trimmed and searched for as a whole word in the input. Points are added once per alternative
     * that scores, so a non-negated entry "cat|dog" worth 2 gives 4 when both words appear.
     */
    public boolean matchesKeywords(String fullInput) {
        if (fullInput == null)
            return false;

        // Input and keywords are both lowercased beforehand, which is what makes the matching
        // case-insensitive.
        String fullInputLower = fullInput.toLowerCase();

        ArrayList<String> answers = new ArrayList<>();

        final Question question = getQuestion();
        QuizAnswers questionAnswers = question.getAnswers();

        HashMap<String, AnswerEntry> keywords = questionAnswers != null
                ? questionAnswers.getAnswerEntries()
                : new HashMap<>();


        int pointsGot = 0;

        for (Map.Entry<String, AnswerEntry> entry : keywords.entrySet()) {
            AnswerEntry answerEntry = entry.getValue();
            String words = answerEntry.getWords();
            if (words == null)
                words = "";

            words = words.toLowerCase();

            String[] wordsArray = words.split("\\|");

            for (int i = 0; i < wordsArray.length; i++) {
                if (wordsArray[i].length() < 1)
                    continue;

                // The trimmed alternative is inserted into the pattern as written, so characters
                // that are special in regular expressions keep that meaning.
                Pattern pattern = Pattern.compile("(\\b" + wordsArray[i].trim() + "\\b)", Pattern.UNICODE_CASE);
                Matcher matcher = pattern.matcher(fullInputLower);
                boolean found = matcher.find();

                String typeOfAnswer = answerEntry.getType();
                boolean matchMustBeNegated = RxFilters.isNegated(typeOfAnswer);

                // Points are added when a negated entry is not found, or when a non-negated entry
                // is found.
                if ((matchMustBeNegated && !found) || (!matchMustBeNegated && found)) {
                    pointsGot += answerEntry.getPoints();
                }
            }
        }

        QuizSettings quizSettings = question.getSettings();

        // A missing settings object or pass score means a threshold of 0, so any score passes.
        Integer threshold = 0;
        if (quizSettings != null)
            threshold = quizSettings.getPassScore();
        if (threshold == null)
            threshold = 0;

        if (context != null) {
            Toast.makeText(context,
                    "You got a total of " + pointsGot + " points. " +
                            threshold + " points were required to pass." +
                            "",
                    Toast.LENGTH_LONG).show();
        }

        // Passing means reaching the threshold, so 3 points against a pass score of 3 is correct.
        return threshold <= pointsGot;
    }
}

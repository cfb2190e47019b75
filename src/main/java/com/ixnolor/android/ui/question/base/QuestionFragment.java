package com.ixnolor.android.ui.question.base;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnolor.android.R;
import com.ixnolor.android.data.access.rules.QuizAnswerChecker;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.Question;
import com.ixnolor.android.data.model.db.QuizAnswers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One screen of a test: the start screen, a question or the result. A question screen shows its
 * question, takes the answer and hands it back through navigate.
 */
public class QuestionFragment extends Fragment {

    public interface QuestionFragmentListener {

        void onQuestionAnswered(boolean preload, QuizAnswers answer, boolean next);
    }

    protected CourseUnit courseUnit;
    protected Course course;
    protected Question question;
    protected QuizAnswers answer;
    protected boolean feedbackEnabled;
    protected boolean lastQuestion;
    protected QuestionCallback questionCallback;
    protected QuestionFragmentListener listener;
    private boolean feedbackShown;

    public void setCourseUnit(CourseUnit courseUnit) {
        this.courseUnit = courseUnit;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public void setAnswer(QuizAnswers answer) {
        this.answer = answer;
    }

    public void setFeedbackEnabled(boolean feedbackEnabled) {
        this.feedbackEnabled = feedbackEnabled;
    }

    public void setLastQuestion(boolean lastQuestion) {
        this.lastQuestion = lastQuestion;
    }

    public void setQuestionCallback(QuestionCallback questionCallback) {
        this.questionCallback = questionCallback;
    }

    public void setListener(QuestionFragmentListener listener) {
        this.listener = listener;
    }

    // The screens here play no media, so there is nothing to stop.
    public QuestionController getController() {
        return null;
    }

    /**
     * Hands the answer to the listener, which moves forward or back. With feedback on, the first
     * step forward with a wrong answer shows the feedback instead; the next step goes on.
     */
    public void navigate(boolean forward, boolean preload) {
        QuizAnswers given = readAnswer();

        if (feedbackEnabled && forward && question != null && !feedbackShown
                && !new QuizAnswerChecker(question, getContext()).checkAnswer(given)) {
            feedbackShown = true;
            questionCallback.showFeedback(getString(R.string.question_feedback_wrong));
            return;
        }

        listener.onQuestionAnswered(preload, given, forward);
    }

    // The answer as the screen shows it; question screens fill it from their views.
    protected QuizAnswers readAnswer() {
        return answer;
    }

    // Shows the question's text and makes the button step forward. Each showing counts as a view.
    protected void bindQuestion(View view) {
        if (answer == null) {
            answer = new QuizAnswers();
        }
        answer.setViewCount(answer.getViewCount() + 1);

        ((TextView) view.findViewById(R.id.text_question)).setText(question.getText());
        Button next = view.findViewById(R.id.button_question_next);
        next.setText(lastQuestion ? R.string.question_finish : R.string.question_next);
        next.setOnClickListener(v -> navigate(true, true));
    }

    protected LinkedHashMap<String, String> shuffled(Map<String, String> items) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(items.entrySet());
        Collections.shuffle(entries);

        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    // Adds a row that moves one place up when tapped.
    protected void addMovableItem(LinearLayout list, String key, String text) {
        TextView item = new TextView(getContext());
        item.setPadding(0, 24, 0, 24);
        item.setTag(key);
        item.setText(text);
        item.setOnClickListener(v -> {
            int index = list.indexOfChild(v);
            if (index > 0) {
                list.removeView(v);
                list.addView(v, index - 1);
            }
        });
        list.addView(item);
    }

    // The rows' keys and texts, top to bottom.
    protected LinkedHashMap<String, String> readItems(LinearLayout list) {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = (TextView) list.getChildAt(i);
            items.put((String) item.getTag(), item.getText().toString());
        }
        return items;
    }
}

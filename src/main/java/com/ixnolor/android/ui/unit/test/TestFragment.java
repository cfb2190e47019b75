/*
 * Runs a timed quiz inside a unit screen. It shows a start page, then one child question fragment
 * at a time, and keeps each answer by question index. At the end it scores the answers by question
 * weight against the unit's pass score, submits the result through the repository and shows a
 * passed or failed page. The current index drives the flow: -1 is the start page, 0 to count-1
 * select a question, and an index at or past the count leads to completion. A countdown timer and
 * a linear progress-bar animation run together: the animator's start launches the countdown, and
 * the countdown's finish ends the test, deferred through finishPending while the fragment is not
 * active.
 */
package com.ixnolor.android.ui.unit.test;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnolor.android.R;
import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.access.rules.QuizAnswerChecker;
import com.ixnolor.android.data.model.api.TestResult;
import com.ixnolor.android.data.model.db.Account;
import com.ixnolor.android.data.model.db.CourseReference;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.Question;
import com.ixnolor.android.data.model.db.QuestionAnswer;
import com.ixnolor.android.data.model.db.QuizAnswers;
import com.ixnolor.android.data.model.db.QuizSettings;
import com.ixnolor.android.data.model.entity.UnitProgress;
import com.ixnolor.android.ui.base.BaseActivity;
import com.ixnolor.android.ui.question.base.QuestionCallback;
import com.ixnolor.android.ui.question.base.QuestionController;
import com.ixnolor.android.ui.question.base.QuestionFragment;
import com.ixnolor.android.ui.question.base.TestResultFragment;
import com.ixnolor.android.ui.question.test_failed.TestFailedFragment;
import com.ixnolor.android.ui.question.test_passed.TestPassedFragment;
import com.ixnolor.android.ui.question.test_start.TestStartFragment;
import com.ixnolor.android.ui.unit.UnitActivity;
import com.ixnolor.android.ui.unit.UnitTimer;
import com.ixnolor.android.ui.unit.base.UnitBaseFragment;
import com.ixnolor.android.util.QuestionFactory;
import com.ixnolor.android.util.RxFilters;
import com.ixnolor.android.util.log.LogHelper;
import com.ixnolor.android.util.network.NetworkErrors;
import com.ixnolor.android.util.view.AlertDialogs;
import com.ixnolor.android.util.view.FeedbackView;
import com.ixnolor.android.util.view.ViewUtils;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;

public class TestFragment extends UnitBaseFragment implements
    QuestionFragment.QuestionFragmentListener,
    QuestionCallback, TestView {

    // Constants
    // ---------------------------------------------------------------------------------------------
    private static final int TIMER_TICK_PERIOD             = 100;

    @BindView(R.id.group_navigation)                Group        navigationGroup;
    @BindView(R.id.group_bottom_toolbar)            Group        bottomToolbarGroup;
    @BindView(R.id.text_question_index)             TextView     textQuestionIndex;
    @BindView(R.id.button_back)                     ImageButton  buttonBack;
    @BindView(R.id.button_next)                     ImageButton  buttonNext;
    @BindView(R.id.time_progress_bar_container)     FrameLayout  timeProgressBarContainer;
    @BindView(R.id.time_progress_bar)               ProgressBar  timeProgressBar;
    @BindView(R.id.feedback_view)                   FeedbackView feedbackView;

    /**
     * Attached to this view in onCreateView and detached again in onDestroyView.
     */
    TestPresenter presenter;
    /**
     * Used to submit results, to fetch and update the unit, and to look up the local account.
     */
    protected LmsDataManager repository;

    /**
     * The child fragment held for the question container: the start page, a question, or a
     * passed/failed page. showResult casts it to TestResultFragment, so displayResult must assign
     * it first.
     */
    private QuestionFragment        questionFragment;
    /**
     * Read by onCreateView: when true and the unit has no final status, the test restarts from the
     * first question.
     */
    private boolean                 inProgress;
    /**
     * -1 selects the start page and 0 to count-1 a question; onTimeUp moves it past the last
     * question.
     */
    private int                     currentIndex = -1;
    private CountDownTimer          countDownTimer;
    private ObjectAnimator          timerAnimator;
    /**
     * Epoch seconds recorded by beginTest; submitTest subtracts it to get the time spent.
     */
    private int                     startTimeSeconds;
    /**
     * One entry per question index, filled by onQuestionAnswered; calculateScore and submitTest
     * pair entry i with question i.
     */
    private ArrayList<QuizAnswers> answers = new ArrayList<>();
    /**
     * Its pending messages are dropped when the view is destroyed and again before submission.
     */
    private Handler            handler = new Handler();
    /**
     * Set when time runs out while the fragment is inactive; onResume then replays onTimeUp, and
     * onCreateView shows no question while it is set.
     */
    protected boolean finishPending = false;
    /**
     * Once set, completeTest no longer submits, so the last question and the timer cannot both
     * send a result.
     */
    protected boolean completing    = false;
    /**
     * Tells showCurrentQuestion to run beginTest the next time question 0 appears. It is set
     * whenever the start page is shown or an in-progress test restarts.
     */
    private boolean                 needsReset = false;


    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        // Retaining the instance keeps answers, index and timer objects across configuration
        // changes, while onCreateView rebuilds the views.
        setRetainInstance(true);
        ((BaseActivity) getActivity()).getComponent().inject(this);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate(R.layout.fragment_unit_test, container, false);
        unbinder = ButterKnife.bind(this, view);
        presenter.attachView(this);

        CourseUnit courseUnit = getCourseUnit();
        if( courseUnit != null ) {

            String status = courseUnit.getStatus();

            // A unit that already has a final status shows its result instead of the questions
            if( status != null && (!isInProgress() || courseUnit.getType() == 7) && status.length() > 0
                    && !status.equals("not_attempted") && !status.equals("incomplete") ) {

                // Type 7 units show their stored result even while in progress; other types show
                // it only when not in progress.
                showServerResult();
            }
            else if( !finishPending ) {

                // A test left in progress restarts at question 0 with needsReset, so time and
                // timer start again; recorded answers are kept and passed back to their questions.
                if( isInProgress() ) {

                    setCurrentIndex(0);
                    setInProgress(false);
                    needsReset = true;
                }

                // With index -1 this commits the start page; otherwise it commits the question at
                // the current index.
                showCurrentQuestion();
            }
        }

        bindClickListeners();
        showFeedbackHint();

        return view;
    }

    @Override
    protected void onDismissFeedback() {

        super.onDismissFeedback();

        if( feedbackView != null ) { feedbackView.dismiss(); }
    }

    private void onPreviousClicked( View v ) {

        goPrevious();
    }

    protected void bindClickListeners() {

        buttonBack.setOnClickListener(this::onPreviousClicked);
        buttonNext.setOnClickListener(this::onNextClicked);
    }

    private void onNextClicked( View v ) {

        goNext();
    }

    public void goPrevious() {

        if( questionFragment == null ) { return; }

        int currentIndex = getCurrentIndex();
        // The start page (-1) and the first question have no previous step, so nothing is handed
        // to the question fragment.
        if (currentIndex <= 0) { return; }

        questionFragment.navigate(false, true);
    }

    public void goNext() {

        if( questionFragment == null ) { return; }

        questionFragment.navigate(true, true);
    }

    private void showFeedbackHint() {

        if( feedbackView != null ) {

            feedbackView.setTitle(R.string.unit_question_feedback_title, true);
            feedbackView.setImage(R.drawable.ic_feedback_again);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Removing posted messages and stopping the animator and countdown keeps timer ticks and
        // onTimeUp from reaching a destroyed view.
        handler.removeCallbacksAndMessages(null);
        presenter.detachView();
        cancelTimers();
    }

    private void cancelTimers() {

        if( timeProgressBar != null ) { timeProgressBar.clearAnimation(); }

        if( timerAnimator != null ) {

            timerAnimator.end();
            timerAnimator.cancel();
        }

        // The countdown is cancelled after the animator, because the animator's start listener is
        // what starts it.
        cancelCountdown();
    }

    @Override
    protected UnitTimer createTimer( long millisInFuture, long countDownInterval ) {

        // Returns null because this fragment times itself with its own CountDownTimer and
        // ObjectAnimator.
        return null;
    }

    @Override
    public void onFinishFeedback() {

        // Stub method
    }

    @Override
    public void onDismiss() {

        // Stub method
    }

    public int currentTimeSeconds() {

        // Integer division keeps whole seconds only; the difference of two such values gives the
        // time spent.
        return (int) (System.currentTimeMillis() / 1000); // seconds since epoch
    }

    public void resetStartTime() {

        startTimeSeconds = currentTimeSeconds();
    }

    private void updateNavigation() {

        CourseUnit   courseUnit = getCourseUnit();

        // Type 6 units whose quiz settings forbid free navigation hide back and next entirely; in
        // every other case both are shown and enabled by position.
        if( courseUnit.getType() == 6 && courseUnit.getQuizSettings() != null
                && !courseUnit.getQuizSettings().isFreeNavigation() ) { hideNavigation(); }
        else {

            showNavigation();

            RealmList<Question> questions = courseUnit.getQuestions();

            int questionCount = 0;
            if( questions != null ) { questionCount = questions.size(); }

            int currentIndex = getCurrentIndex();

            // With 5 questions, index 0 disables back, index 4 disables next, and 1 to 3 enable
            // both. A single question matches the first branch, so next stays enabled.
            if( currentIndex == 0 ) {

                setNavButtonEnabled(buttonBack, false);
                setNavButtonEnabled(buttonNext, true);
            }
            else if( currentIndex == questionCount - 1 ) {

                setNavButtonEnabled(buttonBack, true);
                setNavButtonEnabled(buttonNext, false);
            }
            else {

                setNavButtonEnabled(buttonBack, true);
                setNavButtonEnabled(buttonNext, true);
            }
        }
    }

    private void setNavButtonEnabled( ImageButton button, boolean enabled ) {

        // The colour filter shows the state; clearing both enabled and clickable stops taps on a
        // disabled button.
        int colourId = enabled ? R.color.unit_nav_button_default : R.color.unit_nav_button_disabled;
        button.setColorFilter(getResources().getColor(colourId));
        button.setEnabled(enabled);
        button.setClickable(enabled);
    }

    /**
     * Reached from showCurrentQuestion when the index has passed the last question and
     * canFinishTest allows finishing.
     */
    protected void onLastQuestion() {

        hideNavigation();
        completeTest();
    }

    /**
     * Only builds the start page; showCurrentQuestion sets its listener and commits it.
     */
    protected void showStartFragment(CourseUnit courseUnit) {

        questionFragment = new TestStartFragment();
        questionFragment.setCourseUnit(courseUnit);
        questionFragment.setCourse(getCourse());
    }

    /**
     * Runs once when question 0 first appears after the start page or a restart: hides the
     * fragment tagged "-1", shows the toolbar, records the start time and starts the timer.
     */
    protected void beginTest() {

        hideNoticeFragment();
        showBottomToolbar();
        resetStartTime();
        setupTimer();
    }

    protected void showQuestion(CourseUnit courseUnit, int index, RealmList<Question> questions,
            QuizAnswers answer) {

        ((UnitActivity) getActivity()).setQuestionMode(true);

        int questionCount = 0;
        if( questions != null ) { questionCount = questions.size(); }

        // Shown one-based, so index 2 of 5 questions reads "3 / 5".
        textQuestionIndex.setText(String.format(
            "%d / %d", (index + 1), questionCount));

        updateNavigation();

        if( questions != null ) {

            // QuestionFactory chooses the fragment for this question; a null result stops both
            // this method and showCurrentQuestion before anything is committed.
            questionFragment = QuestionFactory.create(questions.get(index));
        }

        if( questionFragment == null ) { return; }

        questionFragment.setCourseUnit(courseUnit);
        questionFragment.setCourse(getCourse());
        questionFragment.setFeedbackEnabled(isFeedbackEnabled());
        questionFragment.setQuestion(courseUnit.getQuestions().get(index));
        questionFragment.setQuestionCallback(this);

        if( answer != null ) { questionFragment.setAnswer(answer); }

        // True only at the final index, for example index 4 of 5 questions.
        questionFragment.setLastQuestion(index + 1 == questionCount);
    }

    /**
     * Routes by index: below 0 shows the start page; at or past the question count it either
     * finishes or clamps the index back to the last question; otherwise it passes the stored
     * answer for that index to a new question fragment, which is then committed.
     */
    public void showCurrentQuestion() {

        int currentIndex = getCurrentIndex();

        CourseUnit   courseUnit = getCourseUnit();

        QuizAnswers answer = null;
        ((UnitActivity) getActivity()).setQuestionMode(false);

        if( currentIndex < 0 ) {

            showStartFragment(courseUnit);
            needsReset = true;
        }
        else {

            if( courseUnit.getType() == 7 && currentIndex < 0 ) {

                currentIndex = 0;
            }

            RealmList<Question> questions = courseUnit.getQuestions();

            int questionCount = 0;
            if( questions != null ) { questionCount = questions.size(); }

            // For example, with 5 questions the index reaches 5 after moving on from the last one.
            if( currentIndex >= questionCount ) {

                if( canFinishTest() ) { onLastQuestion(); }
                else { setCurrentIndex(questionCount - 1); }

                return;
            }

            // needsReset is cleared at once, so beginTest runs a single time per start rather than
            // on every return to question 0.
            if( currentIndex == 0 && needsReset ) {

                needsReset = false;
                beginTest();
            }

            // The stored answer is given back so an earlier reply reappears when navigating back.
            if( currentIndex < answers.size() && answers != null && answers.get(currentIndex) != null ) {

                answer = answers.get(currentIndex);
            }

            showQuestion(courseUnit, currentIndex, questions, answer);
        }

        if( questionFragment == null ) { return; }

        questionFragment.setListener(this);
        showQuestionFragment();
    }

    /**
     * Only type 6 units require every question to have been viewed; otherwise a long toast lists
     * the unseen ones and finishing is refused.
     */
    private boolean canFinishTest() {

        boolean canFinishTest = true;

        CourseUnit   courseUnit = getCourseUnit();

        if( courseUnit.getType() == 6 && !allQuestionsSeen() ) {

            Toast.makeText(getContext(), unseenQuestionsMessage(), Toast.LENGTH_LONG).show();
            canFinishTest = false;
        }

        return canFinishTest;
    }

    /**
     * Counts entries with a positive view count and compares the total with the question count;
     * questions without an entry count as unseen, so fewer entries than questions gives false.
     */
    private boolean allQuestionsSeen() {

        boolean    allQuestionsSeen = false;

        int seenQuestionCount = 0;

        for( int i = 0; i < answers.size(); i++ ) {

            if( answers.get(i).getViewCount() > 0 ) { seenQuestionCount++; }
        }

        CourseUnit   courseUnit = getCourseUnit();

        if( seenQuestionCount == courseUnit.getQuestions().size() ) { allQuestionsSeen = true; }

        return allQuestionsSeen;
    }

    /**
     * Lists the one-based numbers of entries with a zero view count and joins the last two with
     * the localized "and" word. For example, unseen indices 1, 3 and 4 give "2, 4, 5", which
     * becomes "2, 4 and 5" after the base text and a space. Only questions that have an entry are
     * listed.
     */
    private String unseenQuestionsMessage() {

        String         unseenQuestionText;
        StringBuilder questionsBuilder;
        int          commaIndex         = -1;

        unseenQuestionText  = getString(R.string.test_you_have_not_seen_questions);
        questionsBuilder = new StringBuilder();

        for( int i = 0; i < this.answers.size(); i++ ) {

            if( this.answers.get(i).getViewCount() == 0 ) {

                if( !questionsBuilder.toString().isEmpty() ) { questionsBuilder.append(", "); }

                int questionNumber = i + 1;

                questionsBuilder.append(questionNumber);
            }
        }

        commaIndex         = questionsBuilder.lastIndexOf(", ");
        unseenQuestionText += " ";

        // A comma exists only when two or more numbers are listed; a single number is left as it
        // is.
        if( commaIndex > 0 ) {

            String andQuestion = getString(R.string.test_you_have_not_seen_questions_and);
            questionsBuilder.replace(commaIndex, commaIndex + 2, " " + andQuestion + " ");
        }

        unseenQuestionText += questionsBuilder;

        return unseenQuestionText;
    }

    private void hideNoticeFragment() {

        FragmentManager fm       = getChildFragmentManager();
        // Tag "-1" follows the index-as-tag scheme used by preloadAdjacentFragment, where -1 is
        // the start page index.
        Fragment        fragment = fm.findFragmentByTag("-1");

        if( fragment != null && !fragment.isHidden() ) {

            fm.beginTransaction().hide(fragment).commit();
        }
    }

    public void setTimerVisible( boolean visible ) {

        timeProgressBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The unit's limit is in minutes, so 15 gives 900000 ms; a limit of zero or less hides the bar
     * and starts nothing.
     */
    public void setupTimer() {

        CourseUnit    courseUnit   = getCourseUnit();
        Integer timeLimit   = courseUnit.getTimeLimit();
        int     timeLimitMs = timeLimit * 60 * 1000;

        setTimerVisible((timeLimitMs > 0));
        if( timeLimitMs <= 0) { return; }

        initTimerBar(timeLimitMs);
        startTimer(timeLimitMs);
    }

    private void startTimer( int timeLimitMs ) {

        // The countdown must exist before the animator starts, because the animator's start
        // listener calls countDownTimer.start().
        createCountDownTimer(timeLimitMs);

        createTimerAnimator(timeLimitMs).start();
    }

    private ObjectAnimator createTimerAnimator( int timeLimitMs ) {

        // Animates from the full value set by initTimerBar down to 0 over the limit. The linear
        // interpolator keeps the bar's length proportional to the time left.
        timerAnimator = ObjectAnimator.ofInt(timeProgressBar, "progress", timeProgressBar.getProgress(), 0);
        timerAnimator.setDuration(timeLimitMs);
        timerAnimator.setInterpolator(new LinearInterpolator());
        timerAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart( Animator animation ) {

                countDownTimer.start();
            }
        });

        return timerAnimator;
    }

    private void createCountDownTimer( int timeLimitMs ) {

        // Each tick recolours the bar; onFinish ends the test through onTimeUp.
        countDownTimer = new CountDownTimer(timeLimitMs, TIMER_TICK_PERIOD) {

            @Override
            public void onTick( long millisUntilFinished ) {

                updateTimerColor(timeLimitMs, millisUntilFinished);
            }

            @Override
            public void onFinish() {

                onTimeUp();
            }
        };
    }

    private void cancelCountdown() {

        if( countDownTimer != null ) { countDownTimer.cancel(); }
    }

    private void initTimerBar( int timeLimitMs ) {

        // Max and progress are both the limit in milliseconds, so the bar starts full, with the
        // start colour.
        timeProgressBar.setMax(timeLimitMs);
        timeProgressBar.setProgress(timeLimitMs);

        Context context = getContext();
        Resources.Theme theme = context == null ? null : context.getTheme();

        int timerColour = ResourcesCompat.getColor(
            getResources(), R.color.test_timer_start_color, theme);

        ColorStateList color = ColorStateList.valueOf(timerColour);
        timeProgressBar.setProgressTintList(color);
    }

    private void updateTimerColor( long timeLimitMs, long millisUntilFinished ) {

        // Whole percent first, then a fraction: a limit of 600000 with 150000 left gives 15000000
        // / 600000 = 25, then 0.25, so the colour changes in one-percent steps.
        float percentLeft = (millisUntilFinished * 100 / timeLimitMs) / 100f;

        Context context = getContext();
        Resources.Theme theme = context == null ? null : context.getTheme();
        int start = ResourcesCompat.getColor(getResources(), R.color.test_timer_start_color, theme);

        int end = ResourcesCompat.getColor(getResources(), R.color.test_timer_stop_color, theme);

        // blendARGB returns the first colour at ratio 0 and the second at 1, so a full timer shows
        // the start colour. At 0.25 the colour is three quarters of the way to the stop colour.
        int color  = ColorUtils.blendARGB(end, start, percentLeft);
        ColorStateList colorState = ColorStateList.valueOf(color);

        timeProgressBar.setProgressTintList(colorState);
    }

    /**
     * When inactive it only sets finishPending, and onResume calls it again. When active it hides
     * navigation, stops the current question's controller, moves the index past the last question
     * and completes the test.
     */
    public void onTimeUp() {

        if( !isActive() ) {

            finishPending = true;
            return;
        }

        // The finish that waited for the screen to come back is carried out now.
        finishPending = false;

        ((UnitActivity) getActivity()).setQuestionMode(false);

        hideNavigation();

        QuestionController controller = questionFragment.getController();

        if( controller != null ) { controller.stop(); }

        CourseUnit   courseUnit = getCourseUnit();
        RealmList<Question> questions  = courseUnit.getQuestions();

        if( questions != null ) {

            int questionCount = questions.size();

            // For example, with 5 questions any index up to 5 becomes 6, beyond every question
            // index.
            if( questionCount >= getCurrentIndex() ) {

                setCurrentIndex(questionCount + 1);

                if( controller != null ) { controller.stop(); }
            }
        }

        if( !finishPending ) { completeTest(); }
    }

    /**
     * Hides the fragment tagged with the previous index, then swaps the held fragment into the
     * container. An IllegalStateException from the commit is logged and dropped. The progress
     * indicator and exit lock are cleared in every case.
     */
    public void showQuestionFragment() {

        FragmentManager fm = getChildFragmentManager();

        if( questionFragment != null ) {

            preloadAdjacentFragment(true);

            try {

                fm.beginTransaction().replace(R.id.container_test_question, questionFragment).commit();
            }
            catch( IllegalStateException exc ) {

                timber.log.Timber.w("IllegalStateException: Activity has been destroyed");
            }
        }

        setActivityProgress(false);
        showProgress(false);
    }

    private void preloadAdjacentFragment( boolean backward ) {

        // Going back from index 3 gives tag "2"; the hide is posted so it runs after the current
        // message.
        int     adjecentIndex = (backward) ? getCurrentIndex() - 1 : getCurrentIndex() + 1;
        String  tag           = "" + adjecentIndex;
        Fragment fragment      = getChildFragmentManager().findFragmentByTag(tag);

        if( fragment != null && !fragment.isHidden() ) {

            new Handler().post(() -> removeFragment(fragment));
        }
    }

    private void removeFragment( Fragment fragment ) {

        getChildFragmentManager().beginTransaction().hide(fragment).commit();
    }

    public int getCurrentIndex() {

        return currentIndex;
    }

    public void setCurrentIndex( int newIndex ) {

        currentIndex = newIndex;
    }

    /**
     * The question list is walked twice: the first pass collects every weight, and the second
     * pairs answer i with question i, stopping when either list runs out. Null weights add nothing
     * to either total. A null question list is logged and scores 0.
     */
    public float calculateScore() {

        // Sums the weights of all questions and of the correctly answered ones.
        int          score = 0;
        int          maxScore;
        int          answersCount = answers.size();
        Iterator<Question> questionIterator;
        Question           question;
        int          answerNumber = 0;

        CourseUnit   courseUnit = getCourseUnit();

        List<Question> questionList = courseUnit.getQuestions();
        if( questionList == null ) {

            LogHelper.logMessage("ERROR: calculateScore() - questions is null.");
            LogHelper.logCourseProgress(getCourse());
            LogHelper.logContentItem(getCourseUnit());
            return 0;
        }

        maxScore         = 0;
        questionIterator = questionList.iterator();

        while( questionIterator.hasNext() ) {

            question = questionIterator.next();

            if( question.getWeight() != null ) { maxScore += question.getWeight(); }
        }

        questionIterator = questionList.iterator();

        while( questionIterator.hasNext() && answerNumber < answersCount) {

            question             = questionIterator.next();
            QuizAnswers possibleAnswers = answers.get(answerNumber);
            QuizAnswerChecker quizAnswerChecker = new QuizAnswerChecker(question, null);
            if (quizAnswerChecker.checkAnswer(possibleAnswers) && question.getWeight() != null) {
                score += question.getWeight();
            }

            answerNumber++;
        }

        float finalScore = 0;
        // The division is done in integers before the float conversion: weights 2, 3 and 5 with
        // the first two correct give 5 * 100 / 10 = 50.0, and 2 of 3 equal weights give 66.0. A
        // zero total leaves the score at 0.
        if( maxScore > 0 ) { finalScore = score * 100 / maxScore; }

        return finalScore;
    }

    /**
     * The score is compared with the unit's pass score after RxFilters.toInteger: with a pass
     * score of 70, a score of 70 is "completed" and 69 is "failed".
     */
    public String resultStatus( Float score ) {

        String status;

        CourseUnit   courseUnit = getCourseUnit();
        int          minValue   = RxFilters.toInteger(courseUnit.getPassScore()).intValue();

        if( minValue <= score ) { status = "completed"; }
        else { status = "failed"; }

        return status;
    }

    /**
     * Builds one UnitProgress carrying one QuestionAnswer per question, each copied from the
     * stored entry at the same index. Types 5 and 6 copy answerValues; other types copy values.
     * Time spent is seconds since beginTest and the completion time is in epoch seconds. It turns
     * on progress and the exit lock, then returns the repository's observable, which completeTest
     * subscribes to.
     */
    public Observable<Map<String, TestResult>> submitTest( String status, float score ) {

        handler.removeCallbacksAndMessages(null);

        int   currentTime     = currentTimeSeconds();

        CourseUnit   courseUnit = getCourseUnit();
        long         elapsed    = (long) currentTime - startTimeSeconds;

        RealmList<QuestionAnswer> answers = new RealmList<>();

        try {

            int index = 0;
            Iterator<Question> iterator = courseUnit.getQuestions().iterator();
            while( iterator.hasNext() ) {

                Question question = iterator.next();

                QuestionAnswer questionAnswer = new QuestionAnswer();
                questionAnswer.setQuestionId(question.getId());

                QuizAnswers answer;
                int quizType = question.getType();
                answer = new QuizAnswers();

                // Questions past the last recorded entry are submitted with an empty value map.
                if( index >= this.answers.size() ) {

                    answer.setValues(new LinkedHashMap<String, String>());
                }
                else if( quizType != 4 && quizType != 3 ) {

                    if( quizType == 6 || quizType == 5 ) {

                        answer.setAnswerValues(this.answers.get(index).getAnswerValues());
                    }
                    else {

                        answer.setValues(this.answers.get(index).getValues());
                    }
                }
                else {

                    answer.setValues(this.answers.get(index).getValues());
                }

                questionAnswer.setAnswer(answer);
                answers.add(questionAnswer);
                index++;
            }
        }
        catch( NullPointerException exc ) {

            // Intentionally blank
        }

        UnitProgress answeredContent = new UnitProgress();
        answeredContent.setUnitId(courseUnit.getId());
        answeredContent.setCompletedAt(System.currentTimeMillis() / 1000L);
        answeredContent.setTimeSpent(elapsed);
        answeredContent.setStatus(status);
        answeredContent.setCourseId(getCourse().getId());
        answeredContent.setScore(score);
        answeredContent.setAnswers(answers);

        // The account is attached only when the whole chain down to the account id exists. It is
        // looked up locally by that id and wrapped in a new CourseReference that carries only the
        // account.
        if( courseUnit.getCourseReference() != null
                && courseUnit.getCourseReference().getAccount() != null
                && courseUnit.getCourseReference().getAccount().getId() != null ) {

            Account account = repository.getLocalSource().getAccounts().getAccountById(
                courseUnit.getCourseReference().getAccount().getId());

            CourseReference courseReference = new CourseReference();
            courseReference.setAccount(account);
            answeredContent.setCourseReference(courseReference);
        }

        ArrayList<UnitProgress> progressData  = new ArrayList<>();
        progressData.add(answeredContent);

        // These are switched off again by showQuestionFragment once a result page is committed.
        showProgress(true);
        setActivityProgress(true);

        return repository.submitUnits(progressData);
    }

    public void setActivityProgress( boolean lockExit ) {

        Activity activity = getActivity();

        // The exact class is compared, so only a UnitActivity itself, and not a subclass, gets its
        // exit locked.
        if( activity != null && activity.getClass().equals(UnitActivity.class) ) {

            ((UnitActivity) activity).setExitLocked(lockExit);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Replays a time-up that arrived while the fragment was not active.
        if( finishPending ) { onTimeUp(); }
    }

    /**
     * Hides controls and the timer and stops the countdown on every call, but submits only on the
     * first. On success the result for this unit goes to displayResult with a sync. A network
     * error refetches the unit and shows its stored status; any other error shows the error
     * dialog.
     */
    protected void completeTest() {

        hideControls();

        timeProgressBarContainer.setVisibility(View.GONE);
        cancelCountdown();

        if( completing ) { return; }

        completing = true;

        float score = calculateScore();
        String status = resultStatus(score);

        timber.log.Timber.i("COMPLETING TEST");

        subscriptions.add(submitTest(status, score).subscribe(new Observer<Map<String, TestResult>>() {

            @Override
            public void onError( Throwable error ) {

                if( NetworkErrors.isNetworkError(error) ) { refreshUnit(); }
                else {

                    timber.log.Timber.e(error, "ERROR COMPLETING TEST");
                    showCompletionError();
                }
            }

            @Override
            public void onNext( Map<String, TestResult> map ) {

                // Results are keyed by the unit id as a decimal string, such as "42"; a missing
                // key gives null, and displayResult turns that into the error dialog.
                TestResult result     = map.get(Integer.toString(getCourseUnit().getId()));
                displayResult(result, true);
            }

            @Override
            public void onCompleted() { }
        }));
    }

    /**
     * Used after a network failure on submit: it replaces the held unit with the fetched one and
     * shows its stored status without a further sync.
     */
    public void refreshUnit() {

        subscriptions.add(repository.getUnit(getCourse().getId(), getCourseUnit().getId()).subscribe(
            new Observer<CourseUnit>() {

            @Override
            public void onError( Throwable error ) {

                showCompletionError();
            }

            @Override
            public void onNext( CourseUnit courseUnit ) {

                setCourseUnit(courseUnit);
                showProgress(false);
                showServerResult();
            }

            @Override
            public void onCompleted() { }
        }));
    }

    /**
     * Hides progress and returns quietly when no context is attached. The dialog's neutral button
     * triggers a back press to leave the screen.
     */
    public void showCompletionError() {

        showProgress(false);

        Context context = getContext();
        if (context == null) {
            return;
        }
        AlertDialog errorDialog = AlertDialogs.create(
            context, "", getString(R.string.error_test_complete_undefined));

        errorDialog.show();

        // The listener is set after show() because an AlertDialog creates its buttons only when
        // shown.
        Button button = (errorDialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        button.setOnClickListener(this::goBackOnError);
    }

    private void goBackOnError( View v ) {

        Activity activity = getActivity();

        if( activity != null ) { activity.onBackPressed(); }
    }

    /**
     * Builds a result only from the status fields stored on the unit and displays it without
     * contacting the repository.
     */
    public void showServerResult() {

        CourseUnit   courseUnit = getCourseUnit();

        TestResult serverResult = new TestResult();
        serverResult.setCompletionStatus(courseUnit.getCompletionStatus());
        serverResult.setStatus(courseUnit.getStatus());
        displayResult(serverResult, false);
    }

    /**
     * A completion status of "completed", in any letter case, selects the passed page; anything
     * else selects the failed page. With sync, the unit is updated through the repository first. A
     * network error there still shows the result, and any other error shows the error dialog.
     */
    private void displayResult( TestResult result, boolean sync ) {

        if( result == null ) {

            showCompletionError();
            return;
        }

        if( result.getCompletionStatus().equalsIgnoreCase("completed") ) {

            questionFragment = new TestPassedFragment();
        }
        else {

            questionFragment = new TestFailedFragment();
        }

        if( sync ) {

            subscriptions.add(repository.updateUnit(getCourse().getId(), getCourseUnit().getId()).subscribe(
                new Observer<CourseUnit>() {

                    @Override
                    public void onError( Throwable error ) {

                        if( NetworkErrors.isNetworkError(error) ) { showResult(result); }
                        else { showCompletionError(); }
                    }

                    @Override
                    public void onNext( CourseUnit refreshedUnit ) {

                        showResult(result);
                    }

                    @Override
                    public void onCompleted() { }
                }
            ));
        }
        else { showResult(result); }
    }

    /**
     * Only valid after displayResult has assigned a passed or failed page to questionFragment.
     */
    protected void showResult( TestResult result ) {

        ((TestResultFragment) questionFragment).setResult(result);
        questionFragment.setCourseUnit(getCourseUnit());
        showQuestionFragment();
    }

    /**
     * Feedback is off when the unit has no quiz settings.
     */
    public boolean isFeedbackEnabled() {

        boolean    enabled = false;
        CourseUnit courseUnit = getCourseUnit();
        QuizSettings quizSettings = courseUnit.getQuizSettings();
        if( quizSettings != null ) {

            enabled = quizSettings.isFeedbackEnabled();
        }

        return enabled;
    }

    /**
     * With feedback enabled, a non-preload answer stops here, leaving the screen to the feedback.
     * Otherwise the answer is stored at the current index, the index moves one step in the chosen
     * direction, and that step is shown.
     */
    @Override
    public void onQuestionAnswered( boolean preload, QuizAnswers answer, boolean next ) {

        hideFeedback();

        if( !preload && isFeedbackEnabled() ) { return; }

        ViewUtils.hideKeyboard(getActivity());

        int index = getCurrentIndex();

        RealmList<Question> questions = getCourseUnit().getQuestions();
        if( index >= 0 && questions != null && index < questions.size() ) {

            // An existing entry is replaced; otherwise the answer is appended, which lands at this
            // index when entries have been filled in order.
            if( answers.size() > index ) { answers.set(index, answer); }
            else { answers.add(answer); }
        }

        int adjecentIndex = getCurrentIndex();

        if( next ) { adjecentIndex ++; }
        else { adjecentIndex --; }

        // -1 would mean the start page, so moving back from question 0 leaves the index and screen
        // as they are.
        if( adjecentIndex < 0 ) { return; }

        // Moving forward from the last question gives an index equal to the count, which
        // showCurrentQuestion treats as a request to finish.
        setCurrentIndex(adjecentIndex);
        showCurrentQuestion();
    }

    private void hideFeedback() {

        if( feedbackView != null && feedbackView.getVisibility() == View.VISIBLE ) {

            feedbackView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showFeedback( String feedback ) {

        if( feedbackView != null ) {

            feedbackView.show(FeedbackView.FeedbackType.TEXT, null, feedback, null);
            feedbackView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReset() {

        // Stub method
    }

    public boolean isInProgress() {

        return inProgress;
    }

    public void setInProgress( boolean inProgress ) {

        this.inProgress = inProgress;
    }

    private void showNavigation() {

        navigationGroup.setVisibility(View.VISIBLE);
    }

    private void hideNavigation() {

        navigationGroup.setVisibility(View.GONE);
    }

    private void showBottomToolbar() {

        bottomToolbarGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Used at completion: hides both the bottom toolbar and the navigation group so no more
     * navigation is possible.
     */
    private void hideControls() {

        bottomToolbarGroup.setVisibility(View.GONE);
        navigationGroup.setVisibility(View.GONE);
    }


}

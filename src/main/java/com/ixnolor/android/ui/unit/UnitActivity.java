/*
 * Hosts one course unit. onCreate builds a UnitPresenter from the app component, attaches itself
 * as its UnitView and asks it to load the unit and course named in the intent. The presenter then
 * calls back into showUnit, the four visibility setters and the loading and error methods. A timed
 * unit's countdown lives in the activity-scoped UnitViewModel, and this activity follows each new
 * timer through observeTimer. Menu visibility is kept in flags that onPrepareOptionsMenu applies
 * after each invalidateOptionsMenu.
 */
package com.ixnolor.android.ui.unit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.ixnolor.android.AppComponent;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.ui.base.BaseOfflineActivity;
import com.ixnolor.android.ui.unit.base.UnitBaseFragment;
import com.ixnolor.android.ui.unit.scorm.ScormFragment;
import com.ixnolor.android.ui.unit.test.TestFragment;
import com.ixnolor.android.util.network.NetworkErrors;
import com.ixnolor.android.util.view.ViewUtils;

import rx.subscriptions.CompositeSubscription;

/**
 * Shows one unit of a course (a test fragment for test units, the web fragment for the others),
 * with previous, next and complete in the action bar, and counts down timed units.
 */
public class UnitActivity extends BaseOfflineActivity implements UnitView {

    /**
     * Keys that newIntent writes and onCreate reads; a missing id is read as 0.
     */
    private static final String EXTRA_COURSE_ID = "course_id";
    private static final String EXTRA_UNIT_ID = "unit_id";
    private static final String EXTRA_UNIT_NAME = "unit_name";

    /**
     * Item ids passed to menu.add and matched again in onOptionsItemSelected.
     */
    static final int MENU_PREVIOUS = 1;
    static final int MENU_NEXT = 2;
    static final int MENU_COMPLETE = 3;
    static final int MENU_LAST_UNIT = 4;

    UnitPresenter presenter;
    private UnitViewModel viewModel;
    /**
     * The timer last emitted by observeTimer, or null; showUnit cancels it when another unit
     * arrives.
     */
    private UnitTimer timer;
    // Kept apart from subscriptions, which end in onPause: a timer also ends while paused.
    private final CompositeSubscription timerSubscriptions = new CompositeSubscription();
    private ProgressBar progressBar;

    /**
     * Set by the presenter through the UnitView setters; while questionMode is true all four menu
     * items stay hidden, whatever these flags hold.
     */
    private boolean previousVisible;
    private boolean nextVisible;
    private boolean completeVisible;
    private boolean lastUnitVisible;
    private boolean questionMode;
    /**
     * While true, onBackPressed does nothing.
     */
    private boolean exitLocked;

    public static Intent newIntent(Context context, int courseId, int unitId, String unitName) {
        Intent intent = new Intent(context, UnitActivity.class);
        intent.putExtra(EXTRA_COURSE_ID, courseId);
        intent.putExtra(EXTRA_UNIT_ID, unitId);
        intent.putExtra(EXTRA_UNIT_NAME, unitName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);
        setTitle(getIntent().getStringExtra(EXTRA_UNIT_NAME));

        // Added by code over the content and centred, hidden until setLoading(true).
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        ((ViewGroup) findViewById(android.R.id.content)).addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Scoped to this activity, so it is the same instance UnitBaseFragment.onUnitReady
        // fetches; a timer the fragment starts reaches this activity through observeTimer.
        viewModel = ViewModelProviders.of(this).get(UnitViewModel.class);
        // Only onDestroy unsubscribes timerSubscriptions.
        timerSubscriptions.add(viewModel.observeTimer().subscribe(this::onTimer));

        AppComponent component = MainApplication.getInstance().getAppComponent();
        presenter = new UnitPresenter(component.getConnectivityHelper(), component.sessionManager(),
                component.lmsDataManager(), component.getContentDownloader());
        presenter.attachView(this);
        // Both ids fall back to 0 when the intent lacks them.
        presenter.loadUnitAndCourse(getIntent().getIntExtra(EXTRA_COURSE_ID, 0),
                getIntent().getIntExtra(EXTRA_UNIT_ID, 0));
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        timerSubscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * A new timer of the shown unit: its ticks show the time left, and its end completes the unit.
     */
    private void onTimer(UnitTimer timer) {
        this.timer = timer;
        if (timer == null) {
            return;
        }
        // Each tick passes the milliseconds left to showTimeLeft.
        timerSubscriptions.add(timer.tickObservable().subscribe(this::showTimeLeft));
        // When the timer ends, the presenter completes the unit without a tap on Complete.
        timerSubscriptions.add(timer.finishedObservable().subscribe(finished -> presenter.completeUnitAutomatically()));
    }

    private void showTimeLeft(Long millisLeft) {
        // Integer division drops the remainder: 125400 ms gives 125 s, shown as "02:05", and 999
        // ms shows "00:00".
        getSupportActionBar().setSubtitle(DateUtils.formatElapsedTime(millisLeft / 1000));
    }

    @Override
    public void showUnit(CourseUnit unit) {
        setLoading(false);
        setTitle(unit.getName());
        setUnitEnabled(true);
        // Another unit stops the timer of the one before.
        if (!viewModel.isCurrentUnit(unit.getId())) {
            if (viewModel.hasTimer()) {
                // Cancels through the field set by onTimer, then clears the model so the new
                // unit's onUnitReady can start its own timer, and removes the old countdown from
                // the subtitle.
                timer.cancel();
                viewModel.clearTimer();
                getSupportActionBar().setSubtitle(null);
            }
            // Reached only for a different unit; showing the same unit again keeps its timer
            // running.
            viewModel.setUnit(unit);
        }
        presenter.updateLastViewed();

        // Types 6 and 7 get TestFragment and any other type gets ScormFragment. Course and unit
        // are set before the commit, since the fragment reads them once it is added.
        UnitBaseFragment fragment = unit.getType() == 6 || unit.getType() == 7 ? new TestFragment() : new ScormFragment();
        fragment.setCourse(presenter.getCourse());
        fragment.setCourseUnit(unit);
        // replace removes the previous unit's fragment from the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_unit, fragment).commit();
    }

    // Hides the unit's content once it is done with, for example after a SCORM commit.
    public void setUnitEnabled(boolean enabled) {
        findViewById(R.id.container_unit).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    // Shown while moving between units, when there is no connection.
    public void showOfflineOverlay() {
        // When connected, nothing happens.
        if (!NetworkErrors.isConnected(this)) {
            onOffline();
        }
    }

    // A test shows its own navigation while its questions are on screen.
    public void setQuestionMode(boolean questionMode) {
        this.questionMode = questionMode;
        // Rebuilds the menu so onPrepareOptionsMenu applies the new mode.
        invalidateOptionsMenu();
    }

    public void setExitLocked(boolean exitLocked) {
        // No menu refresh is needed; the flag is read on each back press.
        this.exitLocked = exitLocked;
    }

    @Override
    public void onBackPressed() {
        if (exitLocked) {
            return;
        }
        super.onBackPressed();
    }

    // Leaving the screen sends the time spent on the unit.
    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing separates leaving the screen from an ordinary pause, and the step is skipped
        // while the presenter holds no unit.
        if (isFinishing() && presenter.getUnit() != null) {
            presenter.submitProgress();
        }
    }

    // A unit completed by hand closes the screen.
    public void onUnitFinished() {
        finish();
    }

    // A unit completed by its timer stays on screen, and its status is read again.
    public void refreshCompletion() {
        presenter.markUnitComplete(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Previous and Next always sit in the action bar; Complete and Back to course appear only
        // if there is room.
        menu.add(Menu.NONE, MENU_PREVIOUS, 0, "Previous").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_NEXT, 1, "Next").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_COMPLETE, 2, "Complete").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_LAST_UNIT, 3, "Back to course").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each item shows only when its flag is set and no question is on screen.
        menu.findItem(MENU_PREVIOUS).setVisible(previousVisible && !questionMode);
        menu.findItem(MENU_NEXT).setVisible(nextVisible && !questionMode);
        menu.findItem(MENU_COMPLETE).setVisible(completeVisible && !questionMode);
        menu.findItem(MENU_LAST_UNIT).setVisible(lastUnitVisible && !questionMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PREVIOUS:
                // Progress is sent before moving, so the time spent on the unit being left is
                // submitted, as onPause does when the screen closes.
                presenter.submitProgress();
                presenter.navigatePrevious();
                return true;
            case MENU_NEXT:
                presenter.submitProgress();
                presenter.navigateNext();
                return true;
            case MENU_COMPLETE:
                // No progress is sent here; if the presenter then calls onUnitFinished, finish()
                // leads onPause to submit it.
                presenter.markCompleted();
                return true;
            case MENU_LAST_UNIT:
                // Closing the screen here also submits progress in onPause.
                finish();
                return true;
        }
        // Other items, such as the home button, go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setPreviousVisible(boolean visible) {
        previousVisible = visible;
        invalidateOptionsMenu();
    }

    @Override
    public void setNextVisible(boolean visible) {
        nextVisible = visible;
        invalidateOptionsMenu();
    }

    @Override
    public void setCompleteVisible(boolean visible) {
        completeVisible = visible;
        invalidateOptionsMenu();
    }

    @Override
    public void setLastUnitVisible(boolean visible) {
        lastUnitVisible = visible;
        invalidateOptionsMenu();
    }

    @Override
    public void setLoading(boolean loading) {
        // The only place the bar changes; showProgress, hideProgress, showContent, showUnit and
        // the error methods all route through it.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showProgress() {
        setLoading(true);
    }

    @Override
    public void hideProgress() {
        setLoading(false);
    }

    @Override
    public void showContent() {
        setLoading(false);
    }

    // Previous or next was asked for where there is no unit.
    @Override
    public void showNoUnit() {
        Toast.makeText(this, "There is no other unit.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showError() {
        setLoading(false);
        // A long toast, shown after the progress bar is hidden.
        Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showUnavailable() {
        setLoading(false);
        // The popup is placed in container_overlay, over the unit container.
        ViewUtils.showPopupUnit(getString(R.string.unit_cannot_be_viewed_general_error),
                R.drawable.ic_popup_mobile_unavailable, getSupportFragmentManager(), R.id.container_overlay);
    }
}

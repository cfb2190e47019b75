package com.ixnolor.android.ui.unit.base;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import butterknife.Unbinder;

import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.ui.base.OfflineView;
import com.ixnolor.android.ui.unit.UnitCountdownTimer;
import com.ixnolor.android.ui.unit.UnitTimer;
import com.ixnolor.android.ui.unit.UnitViewModel;

import io.realm.Realm;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of the fragments that show one unit inside UnitActivity, which hands over the course and
 * the unit before adding the fragment.
 */
public abstract class UnitBaseFragment extends Fragment {

    // A timed unit counts down in whole seconds.
    private static final long TIMER_INTERVAL = 1000;

    protected Unbinder unbinder;
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    private Course course;
    private CourseUnit courseUnit;
    private boolean refreshEnabled = true;

    public CourseUnit getCourseUnit() {
        return courseUnit;
    }

    public void setCourseUnit(CourseUnit courseUnit) {
        this.courseUnit = courseUnit;
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    /**
     * The stored download of the unit's package, null when it was never queued.
     */
    public UnitDownloadStatus getDownloadStatus() {
        return Realm.getDefaultInstance().where(UnitDownloadStatus.class)
                .equalTo("unitId", courseUnit.getId())
                .findFirst();
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    public void onRefresh() {
    }

    /**
     * A unit of kind "time" completes by itself when its time limit (minutes) runs out. The timer
     * is kept in the activity's UnitViewModel, which UnitActivity clears for another unit, so a
     * rebuilt fragment does not start it again.
     */
    public void onUnitReady() {
        CourseUnit unit = getCourseUnit();
        UnitViewModel viewModel = ViewModelProviders.of(getActivity()).get(UnitViewModel.class);
        if (!"time".equals(unit.getKind()) || unit.getTimeLimit() == null || unit.getTimeLimit() <= 0
                || viewModel.hasTimer()) {
            return;
        }
        UnitTimer timer = createTimer(unit.getTimeLimit() * 60 * 1000L, TIMER_INTERVAL);
        viewModel.setTimer(timer);
        timer.start();
    }

    protected UnitTimer createTimer(long millisInFuture, long countDownInterval) {
        return new UnitCountdownTimer(millisInFuture, countDownInterval);
    }

    public void destroyWebView(WebView webView) {
        webView.removeAllViews();
        webView.destroy();
    }

    // Feedback shown over the unit is closed by the subclasses that show it.
    protected void onDismissFeedback() {
    }

    public boolean isActive() {
        return isResumed();
    }

    public void showProgress(boolean show) {
        OfflineView view = (OfflineView) getActivity();
        if (view != null) {
            view.setLoading(show);
        }
    }

    /**
     * Bindings are cleared here rather than in onDestroyView, so that subclasses can still destroy
     * their bound WebView there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
        }
        subscriptions.clear();
    }
}

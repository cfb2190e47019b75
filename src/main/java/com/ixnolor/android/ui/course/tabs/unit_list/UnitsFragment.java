/*
 * Shows a course's units in a list and drives two things: opening a unit, and downloading units
 * for offline use. It shares state with the activity-scoped CourseViewModel. onResume subscribes
 * to the downloading state, the course resource and the unit load results. Each course it receives
 * fills the adapter and starts the resume-button, unit-status and active-download streams, which
 * onPause cancels. Opening a unit records pendingUnitId and asks the view model to load the unit.
 * The unit result stream then either launches UnitActivity or shows a popup through
 * UnitErrorDialogs. Download progress moves through the INITIATED, STARTED, IN_PROGRESS, FINISHED
 * and ERROR states, and two local lists back the progress view.
 */
package com.ixnolor.android.ui.course.tabs.unit_list;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnolor.android.R;
import com.ixnolor.android.data.access.rules.LessonAccessChecker;
import com.ixnolor.android.data.download.ActiveDownload;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.data.model.entity.ApiResource;
import com.ixnolor.android.ui.base.BaseFragment;
import com.ixnolor.android.ui.course.CourseActivity;
import com.ixnolor.android.ui.course.CourseViewModel;
import com.ixnolor.android.ui.unit.UnitActivity;
import com.ixnolor.android.util.CookieUtils;
import com.ixnolor.android.util.log.LogHelper;
import com.ixnolor.android.util.network.NetworkErrors;
import com.ixnolor.android.util.view.ProgressView;
import com.ixnolor.android.util.view.RecyclerItemClicks;
import com.ixnolor.android.util.view.TopFadingEdgeRecyclerView;
import com.ixnolor.android.util.view.ViewUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.Observer;

/**
 * Show the course's units.
 */

/* SUPPRESS CHECKSTYLE DesignForExtension */
public class UnitsFragment extends BaseFragment {

    private static final String ARG_COURSE_ID = "course_id";

    /**
     * Created in setupContent once an activity is attached. The unit result handlers use it to
     * show access, offline and type popups.
     */
    private UnitErrorDialogs errorDialogs;

    @BindView(R.id.progress_view)
    ProgressView progressView;

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.loading)
    ProgressBar loading;

    @BindView(R.id.container_resume)
    FrameLayout resumeContainer;

    @BindView(R.id.button_resume)
    Button resumeButton;

    @BindView(R.id.recycler_view_units)
    TopFadingEdgeRecyclerView recyclerView;

    /**
     * Not bound from the layout. It must already be set when the view is created, because
     * setupRecyclerView installs it and calls it without a null check.
     */
    UnitsAdapter adapter;

    /**
     * Latest known status per unit, matched with indexOf and therefore by
     * UnitDownloadStatus.equals. hasStatusChanged reads it to drop repeats, and checkAllFinished
     * reads it to decide when the download is done.
     */
    private List<UnitDownloadStatus> unitDownloadStatuses = new ArrayList<>();

    /**
     * Ids of units already counted as downloaded or failed. This lets each unit advance the
     * progress view at most once until STARTED clears the list.
     */
    private List<Integer> downloadedUnitIds = new ArrayList<>();

    private Subscription resumeSubscription;
    private Subscription courseSubscription;
    private Subscription unitStatusSubscription;
    private Subscription activeDownloadsSubscription;

    private CourseViewModel viewModel;

    /**
     * Id of the unit the user last asked to open. onUnitReady ignores results for any other id and
     * clears this once it handles a match.
     */
    private Integer pendingUnitId;

    /**
     * Once true, submitUnits stops queueing statuses to the view model. startDownload also sets
     * it, so a download's own status queries are not queued again.
     */
    private boolean unitsListSent;
    /**
     * True from startDownload until onDownloadFinished. An INITIATED state during that time moves
     * straight to IN_PROGRESS instead of starting a second download.
     */
    private boolean downloadStarted;

    public UnitsFragment() {
    }

    /**
     * Create instance of units fragment with course id provided.
     */
    public static UnitsFragment newInstance(int courseId) {
        UnitsFragment fragment = new UnitsFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(ARG_COURSE_ID, courseId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The third inflate argument is false because the fragment manager attaches the returned
        // view itself.
        View root = inflater.inflate(R.layout.fragment_tab_units, container, false);
        bindViews(root);
        return root;
    }

    private void bindViews(@NonNull View root) {
        // Keeps the ButterKnife unbinder in the inherited field so the bound views can be released
        // later.
        unbinder = ButterKnife.bind(this, root);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupContent();
    }

    /**
     * Order matters: setupViewModel must run before the refresh listener or click handler can
     * reach viewModel. Without an activity, nothing is set up and viewModel stays null.
     */
    private void setupContent() {
        if (getActivity() == null) {
            return;
        }

        setupViewModel();

        errorDialogs = new UnitErrorDialogs(getContext(), getFragmentManager());

        setupSwipeRefresh();
        setupRecyclerView();
    }

    private void setupViewModel() {
        if (getActivity() == null) {
            return;
        }

        // The host is cast to CourseActivity, so any other host activity throws here. The provider
        // is scoped to the activity, so this fragment shares one CourseViewModel with the activity
        // and its other fragments.
        CourseActivity courseActivity = (CourseActivity) getActivity();
        courseActivity.getComponent().inject(this);
        viewModel = ViewModelProviders.of(getActivity()).get(CourseViewModel.class);
    }

    /**
     * Pull-to-refresh only moves the state to INITIATED. handleInitiated then decides whether a
     * download actually starts.
     */
    private void requestRefresh() {
        viewModel.setDownloadingState(CourseViewModel.DownloadingState.INITIATED);
    }

    public void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> UnitsFragment.this.requestRefresh());
    }

    /**
     * The recycled view pool is emptied before notifying, so every row rebinds from scratch
     * instead of reusing cached holders.
     */
    private void clearRecyclerView() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getRecycledViewPool().clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void clearUnitStatuses() {
        unitDownloadStatuses.clear();
    }

    private void clearDownloadedUnitIds() {
        downloadedUnitIds.clear();
    }

    private void resetProgressView() {
        if (progressView != null) {
            progressView.reset();
        }
    }

    public void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // The adapter gets the same layout manager the list uses, presumably so it can scroll to
        // units. Change animations are turned off so that frequent progress updates redraw rows in
        // place rather than cross-fading. The cast assumes the list's animator is a
        // SimpleItemAnimator.
        adapter.setLayoutManager(linearLayoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        RecyclerItemClicks.addTo(recyclerView)
            .setOnItemClickListener((recycler, position, itemView) -> UnitsFragment.this.onUnitClick(recycler, position, itemView));
    }

    private void onUnitClick(RecyclerView recycler, int position, View itemView) {
        openUnitAt(position);
    }

    /**
     * Opens the unit at the given position after a click on its card in the list.
     */
    public void openUnitAt(int position) {
        // A negative position, such as the -1 a click outside any item gives, is ignored. Missing
        // and locked units are ignored the same way.
        if (position < 0) {
            return;
        }

        CourseUnit unit = adapter.getUnit(position);
        if (unit == null || unit.isLocked()) {
            return;
        }

        // Recorded before loading so that onUnitReady acts only on the result for this unit.
        pendingUnitId = unit.getId();
        LogHelper.logContentItemTagged("Attempting to view unit - ", unit);

        viewModel.loadUnit(unit);
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void hideSwipeRefresh() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The status list is emptied on every resume, so the first status of each unit passes
        // hasStatusChanged again and is re-applied to the adapter.
        clearUnitStatuses();

        // The download state is subscribed before the course, so state changes made while handling
        // the course are already observed.
        subscribeDownloadState();
        subscribeCourse();
        subscribeUnitResult();
    }

    private void subscribeCourse() {
        // Any earlier course subscription is cancelled, so at most one course stream is active. A
        // null course, such as missing cached data after an error, sets the ERROR state.
        cancelCourseSubscription();

        courseSubscription = viewModel.observeCourseResource()
            .flatMap(result -> UnitsFragment.this.toCourseObservable(result))
            .subscribe(new Observer<Course>() {
                @Override
                public void onError(Throwable throwable) {
                    timber.log.Timber.e(throwable, "Could not retrieve course");
                    viewModel.setDownloadingState(CourseViewModel.DownloadingState.ERROR);
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onNext(Course course) {
                    if (course != null) {
                        onCourseLoaded(course);
                        updateResumeButton(course);
                        subscribeUnitStatuses(course);
                        subscribeActiveDownloads();
                    } else {
                        viewModel.setDownloadingState(CourseViewModel.DownloadingState.ERROR);
                    }
                }
            });
    }

    /**
     * SUCCESS emits the fresh data and ERROR falls back to the cached data; both also hide the
     * loading indicator. Any other status emits nothing, so the course observer sees no item while
     * loading.
     */
    private Observable<Course> toCourseObservable(ApiResource<Course> result) {
        if (result.getStatus() == ApiResource.Status.SUCCESS) {
            setLoading(false);
            return Observable.just(result.getData());
        } else if (result.getStatus() == ApiResource.Status.ERROR) {
            setLoading(false);
            return Observable.just(result.getCachedData());
        } else {
            return Observable.empty();
        }
    }

    private void onCourseLoaded(Course course) {
        // Any running download is cancelled before the new course is stored. The last-viewed unit
        // comes from findUnit, so a missing or unknown id falls back to the first unlocked unit.
        viewModel.cancelDownload();
        viewModel.setCourse(course);
        adapter.setUnits(course.getUnits());
        adapter.setLastViewedUnit(findUnit(course.getLastViewedUnitId()));
        refreshAdapter();

        hideSwipeRefresh();
    }

    private void subscribeActiveDownloads() {
        cancelActiveDownloadsSubscription();

        // Each emitted list is flattened into single downloads. distinct() drops any
        // ActiveDownload equal (by equals) to one this subscription has already emitted, so an
        // identical update is not applied twice.
        activeDownloadsSubscription = viewModel.observeDownloads()
            .subscribeOn(rx.schedulers.Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .flatMapIterable(list -> asIterableDownloads(list))
            .distinct()
            .subscribe(new Observer<ActiveDownload>() {
                @Override
                public void onError(Throwable throwable) {
                    timber.log.Timber.w(throwable, "Could not refresh active downloads");
                    viewModel.setDownloadingState(CourseViewModel.DownloadingState.ERROR);
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onNext(ActiveDownload activeDownload) {
                    adapter.onDownloadUpdated(activeDownload);
                }
            });
    }

    private void updateResumeButton(Course course) {
        // The resume control is hidden when CookieUtils.isRestricted() is true, when no unit is
        // incomplete, or when the button is not bound. Otherwise it is labelled from the view
        // model and wired to the last-viewed id.
        if (CookieUtils.isRestricted() || !viewModel.hasIncompleteUnits(course.getUnits()) || resumeButton == null) {
            hideResume();
        } else {
            timber.log.Timber.v("LastViewedUnit: " + course.getLastViewedUnitId());
            resumeButton.setText(viewModel.getActionLabelRes(course));
            showResume();
            subscribeResume(course.getLastViewedUnitId());
        }
    }

    private void hideResume() {
        if (resumeContainer != null) {
            resumeContainer.setVisibility(View.GONE);
        }
    }

    private void showResume() {
        // On tablets the container is never made visible, but the caller still subscribes the
        // resume stream.
        if (resumeContainer != null && !ViewUtils.isTablet(getContext())) {
            resumeContainer.setVisibility(View.VISIBLE);
        }
    }

    private void subscribeResume(final Integer lastViewedUnitId) {
        // Only one resume subscription exists at a time. The captured last-viewed id may be null,
        // in which case openResumedUnit falls back to the first unlocked unit.
        cancelResumeSubscription();

        if (resumeButton == null || viewModel == null) {
            return;
        }

        // Combines two triggers into one handler: button clicks, each paired with the last-viewed
        // id captured when this subscription was made, and unit ids from the view model's resume
        // stream.
        resumeSubscription = Observable.merge(
                com.jakewharton.rxbinding.view.RxView.clicks(resumeButton)
                    .withLatestFrom(Observable.just(lastViewedUnitId), (v, unitId) -> UnitsFragment.passInteger(v, unitId))
                    .doOnNext(unitId -> UnitsFragment.logResumeFromButton(unitId)),
                viewModel.observeResumeUnit()
                    .doOnNext(unitId -> UnitsFragment.logResumeFromViewModel(unitId))
            )
            .subscribe(unitId -> UnitsFragment.this.openResumedUnit(unitId),
                err -> UnitsFragment.this.logResumeError(err));
    }

    private static void logResumeFromButton(Integer unitId) {
        timber.log.Timber.v("Resume event triggered from UnitsFragment's button.");
    }

    private static void logResumeFromViewModel(Integer unitId) {
        timber.log.Timber.v("Resume event triggered from ViewModel's observable.");
    }

    /**
     * Same steps as openUnitAt, but the unit comes from findUnit. No isLocked check is made here
     * on a unit found by id.
     */
    private void openResumedUnit(Integer unitId) {
        if (viewModel == null) {
            return;
        }

        CourseUnit unit = findUnit(unitId);
        if (unit != null) {
            pendingUnitId = unit.getId();
            LogHelper.logContentItemTagged("Attempting to view unit - ", unit);
            viewModel.loadUnit(unit);
        }
    }

    private void logResumeError(Throwable err) {
        timber.log.Timber.w("UnitsFragment -> " + err.getMessage());
    }

    /**
     * Returns null when the list is empty. A null id, or an id the adapter does not hold, falls
     * back to findFirstAvailableUnit. For example, id 7 missing from units [locked, open] returns
     * the second unit.
     */
    @Nullable
    private CourseUnit findUnit(Integer id) {
        if (adapter == null || adapter.getItemCount() == 0) {
            return null;
        }

        if (id == null) {
            return findFirstAvailableUnit();
        }

        CourseUnit unit = adapter.findUnitById(id);

        return unit != null ? unit : findFirstAvailableUnit();
    }

    @Nullable
    private CourseUnit findFirstAvailableUnit() {
        if (adapter == null || adapter.getItemCount() == 0) {
            return null;
        }

        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!adapter.getUnit(i).isLocked()) {
                return adapter.getUnit(i);
            }
        }

        return null;
    }

    /**
     * Each Realm query emission flows through processUnits, which updates the progress maximum and
     * queues statuses once. The results are then copied out of Realm, split into single statuses,
     * buffered, and filtered down to new or changed ones. In onNext, updateUnitStatus must run
     * before checkAllFinished so the check sees the current status. markProgress runs last and
     * bumps the counter once per finished unit.
     */
    private void subscribeUnitStatuses(@NonNull Course course) {
        cancelUnitStatusSubscription();

        RealmList<CourseUnit> units = course.getUnits();

        if (units == null) {
            return;
        }

        unitStatusSubscription = viewModel.queryDownloadStatuses(units)
            .map(results -> UnitsFragment.this.processUnits(results))
            .map(results -> UnitsFragment.this.copyFromRealm(results))
            .flatMapIterable(list -> UnitsFragment.asIterableUnits(list))
            .onBackpressureBuffer()
            .filter(status -> UnitsFragment.this.hasStatusChanged(status))
            .subscribe(new Observer<UnitDownloadStatus>() {
                @Override
                public void onError(Throwable throwable) {
                    timber.log.Timber.e(throwable, "Could not retrieve UnitDownLoadStatus for course unit");
                    viewModel.setDownloadingState(CourseViewModel.DownloadingState.ERROR);
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onNext(UnitDownloadStatus unitDownloadStatus) {
                    UnitsFragment.this.updateUnitStatus(unitDownloadStatus);
                    UnitsFragment.this.checkAllFinished();
                    adapter.onUnitProgressUpdated(unitDownloadStatus);
                    UnitsFragment.this.markProgress(unitDownloadStatus);
                }
            });
    }

    private RealmResults<UnitDownloadStatus> processUnits(RealmResults<UnitDownloadStatus> results) {
        updateDownloadProgress(results);
        submitUnits(results);

        return results;
    }

    private void updateDownloadProgress(List<UnitDownloadStatus> results) {
        // Waits until the results cover at least the incomplete-unit count, so the maximum is
        // never set from a partial set. For example, 5 incomplete units and 3 results returns
        // early. When any status is neither failed nor downloaded, the maximum becomes
        // results.size() and the state becomes IN_PROGRESS once, then the loop breaks.
        if (results.size() < viewModel.countIncompleteUnits()) {
            return;
        }

        for (UnitDownloadStatus unit : results) {
            if (!unit.isFailed() && !unit.isDownloaded()) {
                setProgressMax(results.size());
                viewModel.setDownloadingState(CourseViewModel.DownloadingState.IN_PROGRESS);
                break;
            }
        }
    }

    private void setProgressMax(int max) {
        if (progressView != null) {
            progressView.setMaxProgress(max);
        }
    }

    private void submitUnits(List<UnitDownloadStatus> results) {
        // Queues only a non-empty list and only until unitsListSent is true, so later query
        // emissions are not queued again.
        if (!unitsListSent && results.size() > 0) {
            viewModel.queueNewStatuses(results);
            unitsListSent = true;
        }
    }

    /**
     * copyFromRealm gives unmanaged objects that stay usable after this Realm instance closes.
     * try-with-resources closes the instance before the list moves downstream.
     */
    private List<UnitDownloadStatus> copyFromRealm(RealmResults<UnitDownloadStatus> results) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(results);
        }
    }

    /**
     * A status passes when its unit has not been seen before, or when its code differs from the
     * stored one and is not 21. For example, stored 10 and incoming 12 passes, while stored 10 and
     * incoming 21 is dropped. A dropped status never updates the stored entry, so the next code is
     * compared with the older one.
     */
    private boolean hasStatusChanged(UnitDownloadStatus downloadStatus) {
        int index = unitDownloadStatuses.indexOf(downloadStatus);

        return index == -1
            || (unitDownloadStatuses.get(index).getStatus() != downloadStatus.getStatus()
            && downloadStatus.getStatus() != 21);
    }

    private void updateUnitStatus(UnitDownloadStatus downloadStatus) {
        int index = unitDownloadStatuses.indexOf(downloadStatus);
        if (index == -1) {
            unitDownloadStatuses.add(downloadStatus);
        } else {
            unitDownloadStatuses.set(index, downloadStatus);
        }
    }

    /**
     * FINISHED is set only when the stored list covers at least the incomplete-unit count and
     * every stored status is downloaded or failed. For example, 4 incomplete units with 4 stored
     * statuses, one still pending, returns early.
     */
    private void checkAllFinished() {
        if (unitDownloadStatuses.size() < viewModel.countIncompleteUnits()) {
            return;
        }

        for (UnitDownloadStatus downloadStatus : unitDownloadStatuses) {
            if (!downloadStatus.isDownloaded() && !downloadStatus.isFailed()) {
                return;
            }
        }

        viewModel.setDownloadingState(CourseViewModel.DownloadingState.FINISHED);
    }

    private void markProgress(UnitDownloadStatus unit) {
        // Failed units count as progress too, so the bar can reach its maximum even when some
        // downloads fail.
        if (unit.isDownloaded() || unit.isFailed()) {
            if (!downloadedUnitIds.contains(unit.getUnitId())) {
                downloadedUnitIds.add(unit.getUnitId());

                if (progressView != null) {
                    progressView.increment();
                }
            }
        }
    }

    private void subscribeDownloadState() {
        // distinctUntilChanged ignores a state equal to the one just before it, so setting the
        // same state twice does not rerun its handler.
        subscriptions.add(
            viewModel.observeDownloadingState()
                .distinctUntilChanged()
                .subscribe(new Observer<CourseViewModel.DownloadingState>() {
                    @Override
                    public void onError(Throwable throwable) {
                        timber.log.Timber.e(throwable, "Could not retrieve downloading state");
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(CourseViewModel.DownloadingState downloadingState) {
                        switch (downloadingState) {
                            case INITIATED:
                                handleInitiated();
                                break;

                            case STARTED:
                                // STARTED resets every piece of local download bookkeeping before
                                // the progress view is shown, so counts from an earlier download
                                // do not carry over.
                                clearRecyclerView();
                                clearUnitStatuses();
                                clearDownloadedUnitIds();
                                resetProgressView();

                                showProgress();
                                break;

                            case IN_PROGRESS:
                                showProgress();
                                break;

                            case FINISHED:
                            // FINISHED and ERROR share one handler, so an error also ends the
                            // download and tidies up the view.
                            case ERROR:
                                onDownloadFinished();
                                break;

                            default:
                                break;
                        }
                    }
                })
        );
    }

    private void handleInitiated() {
        // A refresh during a running download only moves back to IN_PROGRESS. An empty list or no
        // network gives ERROR. Any other case starts a download.
        if (downloadStarted) {
            hideSwipeRefresh();
            viewModel.setDownloadingState(CourseViewModel.DownloadingState.IN_PROGRESS);
        } else if ((adapter != null && adapter.getItemCount() == 0)
            || (getContext() != null && !NetworkErrors.isConnected(getContext()))) {
            viewModel.setDownloadingState(CourseViewModel.DownloadingState.ERROR);
        } else {
            startDownload();
        }
    }

    private void onDownloadFinished() {
        // The status stream is cancelled here and is only re-created when subscribeCourse receives
        // the next course.
        cancelUnitStatusSubscription();
        downloadStarted = false;

        refreshAdapter();
        hideSwipeRefresh();
        hideProgress();
    }

    private void showProgress() {
        // The progress view is shown only while connected, and only when it is not already
        // visible.
        if (NetworkErrors.isConnected(getContext()) && progressView != null
            && progressView.getVisibility() != View.VISIBLE) {

            progressView.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressView != null && progressView.getVisibility() != View.GONE) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the requested unit (given that it's displayable) or displays an error popup.
     */
    private void subscribeUnitResult() {
        subscriptions.add(
            viewModel.observeUnit()
                .subscribe(new Observer<ApiResource<CourseUnit>>() {
                    @Override
                    public void onError(Throwable throwable) {
                        timber.log.Timber.e(throwable, "Could not retrieve unit");
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(ApiResource<CourseUnit> unitApiResource) {
                        switch (unitApiResource.getStatus()) {
                            case LOADING:
                                if (adapter.getItemCount() <= 0) {
                                    setLoading(true);
                                }
                                break;
                            case SUCCESS:
                                if (unitApiResource.getData() != null) {
                                    onUnitReady(unitApiResource.getData());
                                }
                                break;
                            case ERROR:
                                if (unitApiResource.getData() != null && unitApiResource.getError() != null) {
                                    showUnitError(viewModel.getCourse(), unitApiResource.getData(),
                                        (LessonAccessChecker.AccessResult) unitApiResource.getError());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                })
        );
    }

    /**
     * After the popup, the list is refreshed and scrolled to the refused unit so the user can see
     * which unit the popup refers to.
     */
    private void showUnitError(Course course, CourseUnit unit, LessonAccessChecker.AccessResult access) {
        setLoading(false);

        errorDialogs.showUnitAccessError(course, access);
        refreshAdapter();
        adapter.scrollToUnit(unit);
    }

    private void onUnitReady(CourseUnit unit) {
        setLoading(false);

        // Results for units the user did not just request are ignored. pendingUnitId is cleared
        // before the checks, so a repeat emission for the same unit does nothing.
        if (pendingUnitId == null || unit.getId() != pendingUnitId.intValue()) {
            return;
        }

        pendingUnitId = null;

        // A supported unit that reports an error is dropped without a popup.
        if (unit.hasError() && unit.isSupported()) {
            return;
        }

        if (!unit.isSupported() && !unit.isSupportedOffline()) {
            errorDialogs.showUnsupportedType();
            return;
        }

        // When offline, the checks run in a fixed order: prerequisites, then current offline
        // availability, then offline support for the type. The first failing check shows its
        // popup. A unit that needs no availability check opens at once; otherwise the view model
        // decides asynchronously. When online, none of these checks apply and the unit opens
        // directly.
        if (!NetworkErrors.isConnected(getContext())) {
            if (unit.hasPrerequisites()) {
                errorDialogs.showPrerequisitesError(unit.getPrerequisites());
                return;
            }

            if (unit.isCurrentlyUnavailableOffline()) {
                errorDialogs.showOfflineUnavailable();
                return;
            }

            if (!unit.isTypeAvailableOffline()) {
                errorDialogs.showOfflineTypeUnavailable();
                return;
            }

            if (!unit.needsAvailabilityCheck()) {
                openUnit(unit);
                return;
            }

            subscriptions.add(
                viewModel.checkUnitAvailability(unit)
                    .subscribe(isAvailable -> handleUnitAccess(unit, isAvailable))
            );

            return;
        }

        openUnit(unit);
    }

    /**
     * isAvailable is unboxed, so a null value throws. An unavailable unit shows its prerequisites
     * if it has any, and the offline popup otherwise.
     */
    private void handleUnitAccess(CourseUnit unit, Boolean isAvailable) {
        if (!isAvailable) {
            if (unit.hasPrerequisites()) {
                errorDialogs.showPrerequisitesError(unit.getPrerequisites());
            } else {
                errorDialogs.showOfflineUnavailable();
            }
        } else {
            openUnit(unit);
        }
    }

    public void openUnit(final CourseUnit unit) {
        // Posting to the main looper keeps startActivity on the main thread when this is called
        // from a stream callback. It also defers the launch to a later pass of the loop.
        new Handler(Looper.getMainLooper()).post(() -> launchUnitActivity(unit));
    }

    private void launchUnitActivity(CourseUnit unit) {
        // The intent carries the view model's course id plus the unit's id and name.
        startActivity(
            UnitActivity.newIntent(
                getContext(),
                viewModel.getCourseId(),
                unit.getId(),
                unit.getName()
            )
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels the adapter's subscriptions and the four per-course subscriptions; the next
        // onResume re-creates them.
        stopAdapter();
        cancelCourseSubscription();
        cancelUnitStatusSubscription();
        cancelActiveDownloadsSubscription();
        cancelResumeSubscription();
    }

    private void cancelResumeSubscription() {
        if (resumeSubscription != null) {
            resumeSubscription.unsubscribe();
            resumeSubscription = null;
        }
    }

    private void cancelCourseSubscription() {
        if (courseSubscription != null) {
            courseSubscription.unsubscribe();
            courseSubscription = null;
        }
    }

    private void cancelUnitStatusSubscription() {
        if (unitStatusSubscription != null) {
            unitStatusSubscription.unsubscribe();
            unitStatusSubscription = null;
        }
    }

    private void cancelActiveDownloadsSubscription() {
        if (activeDownloadsSubscription != null) {
            activeDownloadsSubscription.unsubscribe();
            activeDownloadsSubscription = null;
        }
    }

    private void stopAdapter() {
        if (adapter != null) {
            adapter.clearSubscriptions();
        }
    }

    private void startDownload() {
        // Starts only when no download is running, the device is connected and the list has units.
        // Setting unitsListSent keeps submitUnits from queueing this download's statuses a second
        // time. In every other case, only the refresh indicator is stopped.
        if (!downloadStarted && NetworkErrors.isConnected(getContext()) && adapter.getItemCount() != 0) {
            unitsListSent = true;
            downloadStarted = true;
            viewModel.loadCourse(true, true);
        } else {
            hideSwipeRefresh();
        }
    }

    /**
     * Stream callbacks may run off the main thread, so the change is posted to the UI thread. The
     * call does nothing when no activity is attached.
     */
    @Override
    public void setLoading(final boolean isLoading) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> UnitsFragment.this.setLoadingVisible(isLoading));
        }
    }

    private void setLoadingVisible(boolean isLoading) {
        if (loading != null) {
            loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        // The swipe-refresh spinner is stopped whether loading starts or ends.
        hideSwipeRefresh();
    }

    /**
     * Drops the click value and keeps only the unit id captured with withLatestFrom.
     */
    private static Integer passInteger(Void click, Integer unitId) {
        return unitId;
    }

    /**
     * Lets flatMapIterable take a List as an Iterable.
     */
    private static Iterable<UnitDownloadStatus> asIterableUnits(List<UnitDownloadStatus> list) {

        return list;
    }

    private static Iterable asIterableDownloads(List list) {

        return list;
    }

}

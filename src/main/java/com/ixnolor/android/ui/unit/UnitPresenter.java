/*
 * Loads a course and one of its units, drives the unit screen's navigation controls, and sends
 * progress, answers and last-viewed records to the data manager. loadUnitAndCourse zips the course
 * and unit and stores both. updateViewState then resets the start time and recomputes which
 * controls are visible. Previous and next units are found by scanning the course's unit list
 * around the current id and skipping sections. submitAnswer builds a UnitProgress that carries the
 * time spent since markStartTime and submits it, and handleSubmit then picks the finishing path by
 * unit kind. Most methods cast the attached view to UnitView or UnitActivity.
 */
package com.ixnolor.android.ui.unit;

import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.data.model.api.TestResult;
import com.ixnolor.android.data.model.db.Account;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseReference;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.LastViewedUnit;
import com.ixnolor.android.data.model.entity.UnitProgress;
import com.ixnolor.android.data.download.ContentDownloader;
import com.ixnolor.android.ui.base.BasePresenter;
import com.ixnolor.android.ui.base.MvpView;
import com.ixnolor.android.util.ConnectivityHelper;
import com.ixnolor.android.util.network.NetworkErrors;
import timber.log.Timber;

import androidx.core.util.Pair;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class UnitPresenter extends BasePresenter {

    private final LmsDataManager dataManager;
    private SessionManager sessionManager;
    private ConnectivityHelper connectivity;
    private ContentDownloader contentDownloader;

    private Course course;
    private CourseUnit unit;
    /**
     * Epoch seconds set by markStartTime. Time spent is the current seconds minus this value: a
     * unit started at 1000 and submitted at 1090 gives 90.
     */
    private int startTime;
    /**
     * The answer fields are filled by the package-level setters and read only by attachAnswer,
     * when the unit has an acceptance object.
     */
    private String textAnswer;
    private String answerType;
    private Integer fileId;
    /**
     * Holds the load and last-viewed subscriptions. detachView unsubscribes the composite, after
     * which anything added to it is unsubscribed immediately.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * True only while completeUnitAutomatically runs, which makes submitTimed wait for the local
     * status update instead of finishing the unit at once.
     */
    private boolean completing = false;
    boolean isRefreshing = false;

    @Override
    public void attachView(MvpView mvpView) {
       // Every attach is routed through attachUnitView, so the view must be a UnitView or the cast
       // throws.
       attachUnitView((UnitView)mvpView);
    }

    public UnitPresenter(ConnectivityHelper connectivity, SessionManager sessionManager,
                         LmsDataManager dataManager, ContentDownloader contentDownloader) {
        this.dataManager = dataManager;
        this.connectivity = connectivity;
        this.sessionManager = sessionManager;
        this.contentDownloader = contentDownloader;
    }

    public ConnectivityHelper getConnectivity() {
        return connectivity;
    }

    public int currentTimeSeconds() {
        // Epoch seconds truncated to int, matching the type of startTime.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public void markStartTime() {
        startTime = currentTimeSeconds();
    }

    public void attachUnitView(UnitView view) {
        super.attachView(view);
        // Recomputes visibility from whatever unit and course are already set. With no unit
        // loaded, every control ends up hidden.
        updateViewState();
    }

    @Override
    public void detachView() {
        super.detachView();
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
    }

    public void loadUnitAndCourse(Integer courseId, Integer unitId) {
        checkViewAttached();
        ((UnitView) getMvpView()).setLoading(true);

        // zip emits a pair only when both sources have emitted, matching them in order. onNext
        // sets the course before onUnitLoaded so the navigation searches can see it.
        Subscription subscription = Observable.zip(
                dataManager.getCourse(courseId),
                dataManager.getUnit(courseId, unitId),
                UnitPresenter::pairCourseAndUnit)
                .subscribe(new Observer<Pair<Course, CourseUnit>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        onLoadError(e);
                    }

                    @Override
                    public void onNext(Pair<Course, CourseUnit> courseUnitPair) {
                        setCourse(courseUnitPair.first);
                        onUnitLoaded(courseUnitPair.second);
                    }
                });
        subscriptions.add(subscription);
    }

    private static Pair<Course, CourseUnit> pairCourseAndUnit(Course course, CourseUnit unit) {
        Timber.i("Pairing course and unit");
        return Pair.create(course, unit);
    }

    /**
     * With no attached view this only logs. Network errors go to onOffline, and all other errors
     * go to showError.
     */
    public void onLoadError(Throwable error) {
        Timber.e(error, "There was an error loading the unit.");
        UnitView view = (UnitView) getMvpView();
        if (view == null) {
            return;
        }
        if (NetworkErrors.isNetworkError(error)) {
            view.onOffline();
        } else {
            view.showError();
        }

    }

    public void onUnitLoaded(CourseUnit unit) {
        // Sets the unit before updateViewState so the visibility checks and the start time refer
        // to the new unit.
        setUnit(unit);
        updateViewState();
        ((UnitView) getMvpView()).showUnit(unit);
    }

    public void updateViewState() {
        // Every view-state refresh restarts the time-spent clock, so attaching a view or opening a
        // unit resets it.
        markStartTime();
        CourseUnit currentUnit = getUnit();
        CourseUnit previousUnit = findPreviousUnit();
        CourseUnit nextUnit = findNextUnit();

        // Units of type 6 or 7 show only the complete and last-unit controls. The method returns
        // before previous and next are touched, leaving them at their earlier visibility.
        if (currentUnit != null && (currentUnit.getType() == 6 || currentUnit.getType() == 7)) {
            ((UnitView) getMvpView()).setCompleteVisible(true);
            ((UnitView) getMvpView()).setLastUnitVisible(true);
            return;
        } else {
            ((UnitView) getMvpView()).setCompleteVisible(false);
            ((UnitView) getMvpView()).setLastUnitVisible(false);
        }

        // Previous is offered only when the current unit requires completion and an earlier
        // non-section unit exists. Next needs only a later non-section unit.
        boolean isCompletionRequired = currentUnit != null && currentUnit.isCompletionRequired();

        ((UnitView) getMvpView()).setPreviousVisible(previousUnit != null && isCompletionRequired);
        ((UnitView) getMvpView()).setNextVisible(nextUnit != null);
    }

    /**
     * Showing the offline overlay requires the view to be a UnitActivity. When there is no later
     * unit, the view shows its no-unit state.
     */
    public void navigateNext() {
        ((UnitActivity) getMvpView()).showOfflineOverlay();
        CourseUnit nextUnit = findNextUnit();
        if (nextUnit == null) {
            ((UnitView) getMvpView()).showNoUnit();
        } else {
            openUnit(nextUnit);
        }
    }

    public void navigatePrevious() {
        ((UnitActivity) getMvpView()).showOfflineOverlay();
        CourseUnit prevUnit = findPreviousUnit();
        if (prevUnit == null) {
            ((UnitView) getMvpView()).showNoUnit();
        } else {
            openUnit(prevUnit);
        }
    }

    /**
     * Opening reuses onUnitLoaded, so no data is fetched and the given unit object is shown as it
     * is.
     */
    public void openUnit(CourseUnit unit) {
        onUnitLoaded(unit);
    }

    /**
     * Scans the course's units in order, matching by id, and returns the first non-section unit
     * after the match. For ids 1, 2 (section), 3: current 1 returns 3, and current 3 returns null.
     * A null unit or course, or a current id missing from the list, also gives null.
     */
    public CourseUnit findNextUnit() {
        CourseUnit current = getUnit();

        if (current == null || getCourse() == null) {
            return null;
        }

        boolean foundCurrent = false;
        for (CourseUnit unit : getCourse().getUnits()) {
            if (unit.getId() == current.getId()) {
                foundCurrent = true;
            } else {
                if (foundCurrent && !unit.isSection()) {
                    Timber.e("UNIT FOUND "+unit.getName());
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Mirrors findNextUnit by walking backwards from the end. For ids 1, 2 (section), 3, current 3
     * returns 1.
     */
    public CourseUnit findPreviousUnit() {
        CourseUnit current = getUnit();

        if (current == null || getCourse() == null) {
            return null;
        }

        boolean foundCurrent = false;
        RealmList<CourseUnit> units = getCourse().getUnits();
        ListIterator<CourseUnit> listIter = units.listIterator(units.size());
        while (listIter.hasPrevious()) {
            CourseUnit unit = listIter.previous();
            if (unit.getId() == current.getId()) {
                foundCurrent = true;
            } else {
                if (foundCurrent && !unit.isSection()) {
                    Timber.e("UNIT FOUND "+unit.getName());
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * A completed status returns early. Any other non-null status also returns when the unit has
     * no course reference. A null status goes on to submit.
     */
    public void submitProgress() {
        String status = getUnit().getStatus();
        if(status != null && status.equals("completed")) {
            return;
        }else if (status != null && !status.equals("completed")){
            if(getUnit().getCourseReference() == null) {return;}
        }


        long timeSpent = currentTimeSeconds() - startTime;

        final UnitProgress progress = new UnitProgress();
        CourseUnit localUnit = getUnit();
        progress.setUnitId(localUnit.getId());
        progress.setTimestamp(System.currentTimeMillis() / 1000);
        progress.setTimeSpent(timeSpent);
        progress.setVersion(localUnit.getVersion());
        progress.setLanguage(localUnit.getLanguage());
        progress.setCourseId(getCourse().getId());
        // The account is looked up locally by id and wrapped in a new CourseReference, so the
        // progress carries only that account.
        if(localUnit.getCourseReference() != null && localUnit.getCourseReference().getAccount() != null &&
                localUnit.getCourseReference().getAccount().getId() != null) {

            Account localAcc = dataManager.getLocalSource().getAccounts().getAccountById(localUnit.getCourseReference().getAccount().getId());
            CourseReference courseReference = new CourseReference();
            courseReference.setAccount(localAcc);
            progress.setCourseReference(courseReference);
        }

        final ArrayList<UnitProgress> progresses = new ArrayList<>();
        progresses.add(progress);
        // The subscription is not kept in subscriptions, and success or failure is only logged.
        dataManager.submitUnits(progresses).subscribe(new Observer<Map<String, TestResult>>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
            Timber.e(e, "Error while submiting units");
            }

            @Override
            public void onNext(Map<String, TestResult> testResultMap) {
            Timber.v("success on submiting units");
            }
        });
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public CourseUnit getUnit() {
        return unit;
    }

    public void setUnit(CourseUnit unit) {
        this.unit = unit;
    }

    public LmsDataManager getDataManager() {
        return dataManager;
    }

    public ContentDownloader getContentDownloader() {
        return contentDownloader;
    }

    public void markUnitComplete(boolean withUiRefresh) {
        // Reads the course and unit ids first, so both must be set before this is called.
        int courseId = getCourse().getId();
        int unitId = getUnit().getId();
        if (getMvpView() != null && withUiRefresh) {
            ((UnitView) getMvpView()).showProgress();
        }
        // concat subscribes to the unit lookup only after the update completes. Each unit it emits
        // replaces the current one and shows the content.
        Observable
        .concat(dataManager.updateUnit(courseId, unitId),
        dataManager.getUnit(courseId, unitId))
        .subscribe(new Observer<CourseUnit>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failure only hides the progress shown at the start, and the current unit is
                // left unchanged.
                Timber.w("", e);
                if (getMvpView() != null && withUiRefresh) {
                    ((UnitView) getMvpView()).hideProgress();
                }
            }

            @Override
            public void onNext(CourseUnit newUnit) {
                setUnit(newUnit);
                if (getMvpView() != null) {
                    ((UnitView) getMvpView()).showContent();
                    if (withUiRefresh) {
                        ((UnitView) getMvpView()).hideProgress();
                    }
                }
            }
        });

    }

    public void markCompleted() {
        // Completing always submits the answer completed with a score of 100.
        submitAnswer("completed", 100f);
    }

    public void submitAnswer(final String testAnswer, final float testScore) {
        CourseUnit localUnit = getUnit();
        String status = localUnit.getStatus();
        // An already completed unit skips submission and finishes straight away.
        if(status != null && status.equals("completed")) {
            finishUnit(null, null);
            return;
        }
        long timeSpent = currentTimeSeconds() - startTime;

        UnitProgress testProg = new UnitProgress();
        testProg.setUnitId(getUnit().getId());
        testProg.setTimestamp(System.currentTimeMillis() / 1000);
        testProg.setTimeSpent(timeSpent);
        testProg.setCourseId(getCourse().getId());
        // Units with an acceptance object send the stored answer type and text or file id instead
        // of the passed answer and score.
        if(localUnit.getAcceptance() != null) {
            attachAnswer(testProg);
        }else {
            testProg.setAnswer(testAnswer);
            testProg.setScore(testScore);
        }

        if(localUnit.getCourseReference() != null && localUnit.getCourseReference().getAccount() != null
                && localUnit.getCourseReference().getAccount().getId() != null) {

            Account localAcc = dataManager.getLocalSource().getAccounts()
                    .getAccountById(localUnit.getCourseReference().getAccount().getId());
            CourseReference courseReference = new CourseReference();
            courseReference.setAccount(localAcc);
            testProg.setCourseReference(courseReference);
        }

        final ArrayList<UnitProgress> progresses = new ArrayList<>();
        progresses.add(testProg);

         // The submission is not awaited, and handleSubmit runs whatever its outcome.
         dataManager.submitUnits(progresses).subscribe(new Observer<Map<String, TestResult>>() {
             @Override
             public void onCompleted() {

             }

             @Override
             public void onError(Throwable e) {
                 Timber.e(e, "Error while submiting units");
             }

             @Override
             public void onNext(Map<String, TestResult> testResultMap) {
             }
         });



        // Not subscribed here. Only submitTimed subscribes to it; finishUnit ignores it.
        Observable<Boolean> isUnitComplete = dataManager.setUnitStatus(testProg);

        handleSubmit(isUnitComplete, testProg);

    }

    private void attachAnswer(UnitProgress testProg) {
        // With no answer type set, nothing is attached, so the progress carries neither an answer
        // nor a score.
        if (answerType == null) {
            return;
        }
        testProg.setAnswerType(answerType);
        // textbox sends the text and file sends the file id, each only when it is set. Any other
        // type sends only the type.
        if (answerType.equals("textbox") && textAnswer != null) {
            testProg.setTextAnswer(textAnswer);
        } else if (answerType.equals("file") && fileId != null) {
            testProg.setFileId(fileId);
        }
    }

    private void handleSubmit(Observable<Boolean> isUnitComplete, UnitProgress testProg) {
        try {
            // Kind time goes to submitTimed. Kind accept with an acceptance object shows the
            // unavailable view, and every other kind finishes the unit. A null unit or kind throws
            // NullPointerException here, which the catch turns into the unavailable view.
            if (getUnit().getKind().equals("time")) {
                submitTimed(isUnitComplete, testProg);
            } else if (unit.getAcceptance() != null && getUnit().getKind().equals("accept")) {
                ((UnitView) getMvpView()).showUnavailable();
            } else {
                finishUnit(isUnitComplete, testProg);
            }
        } catch (NullPointerException e) {
            Timber.w("Unit is null: " + e);
            ((UnitView) getMvpView()).showUnavailable();
        }
    }

    private void finishUnit(Observable<Boolean> submitUnit, UnitProgress testProg) {
        // Neither parameter is used. The method only tells an attached UnitActivity that the unit
        // is finished.
        UnitActivity view = (UnitActivity) getMvpView();
        if(view == null) {return;}
        view.onUnitFinished();
    }

    public void completeUnitAutomatically() {
        // The flag is set only around the synchronous part of markCompleted, which reaches
        // submitTimed before returning.
        completing = true;
        markCompleted();
        completing = false;
    }

    private void submitTimed(Observable<Boolean> isUnitComplete, UnitProgress testProg) {
        // A timed submit triggered by the user finishes at once. An automatic one waits for the
        // local status update and then refreshes completion.
        if(!completing) {
            ((UnitActivity) getMvpView()).onUnitFinished();
        }else {
            if (isUnitComplete != null) {
                isUnitComplete.subscribe(this::onSubmitSuccess, UnitPresenter::logLocalUpdateError);

            } else {
                ((UnitActivity) getMvpView()).refreshCompletion();
            }

        }

    }

    private void onSubmitSuccess(Boolean isUnitComplete) {
        ((UnitActivity) getMvpView()).refreshCompletion();
    }

    private static void logLocalUpdateError(Throwable error) {
        Timber.e(error, "Error while updating unit locally.");
    }

    void setTextAnswer(String textAnswer) {
        this.textAnswer = textAnswer;
    }

    void setAnswerType(String answerType) {
        this.answerType = answerType;
    }

    void setFileId(Integer fileId) {
        this.fileId = fileId;
    }

    void updateLastViewed() {
        // Nothing is sent until both a course and a unit have been loaded.
        LastViewedUnit lastViewed = buildLastViewed();
        if (lastViewed == null) {
            return;
        }
        subscriptions.add(dataManager.submitLastViewedUnits(Collections.singletonList(lastViewed))
                .subscribe(UnitPresenter::onLastViewedUpdated, UnitPresenter::onLastViewedError));
    }

    private static void onLastViewedUpdated(List<?> updates) {
        Timber.v("Last viewed unit updated successfully");
    }

    private static void onLastViewedError(Throwable error) {
        Timber.e(error, "Could not update last viewed unit");
    }

    private LastViewedUnit buildLastViewed() {
        if (getCourse() == null || getUnit() == null) {
            return null;
        }
        // Records the course id, the unit id and the current epoch seconds.
        return new LastViewedUnit(getCourse().getId(), getUnit().getId(), Long.valueOf(currentTimeSeconds()));
    }
}

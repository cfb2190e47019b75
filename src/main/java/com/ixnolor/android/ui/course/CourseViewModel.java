/*
 * Keeps the state of the course screen: the course id, the last loaded course, and the streams the
 * screen observes. loadCourse either fetches the course with its units, or reads the stored copy
 * and refreshes it only if it needsRefresh. A success goes to courseSubject and onCourseLoaded,
 * which may enqueue unit downloads. A network failure falls back to the stored course. Any other
 * failure runs a lesson access check to pick the error type. All pending work lives in one
 * CompositeSubscription that each load clears and onCleared ends.
 */
package com.ixnolor.android.ui.course;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.R;
import com.ixnolor.android.data.access.rules.CompletionRules;
import com.ixnolor.android.data.access.rules.LessonAccessChecker;
import com.ixnolor.android.data.access.rules.SequentialAccessChecker;
import com.ixnolor.android.data.download.ActiveDownload;
import com.ixnolor.android.data.download.ContentDownloader;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.data.model.entity.ApiResource;
import com.ixnolor.android.ui.base.BaseViewModel;
import com.ixnolor.android.util.ConnectivityHelper;
import com.ixnolor.android.util.network.NetworkErrors;

import timber.log.Timber;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subjects.PublishSubject;

public class CourseViewModel extends BaseViewModel {

    private int courseId;
    private Course course;
    private String title;
    /**
     * A BehaviorSubject keeps the latest course resource. An observer that subscribes again, for
     * example after the screen is recreated, at once gets the last result.
     */
    private rx.subjects.BehaviorSubject<ApiResource<Course>> courseSubject;
    /**
     * This subject and the two below are PublishSubjects. Only observers already subscribed see an
     * event; nothing is replayed.
     */
    private PublishSubject<ApiResource<CourseUnit>> unitSubject = PublishSubject.create();
    private PublishSubject<Integer> resumeUnitSubject = PublishSubject.create();
    private PublishSubject<DownloadingState> downloadingStateSubject = PublishSubject.create();
    /**
     * The value has three states. It stays null until setLoadedFlag is called, and only an
     * explicit FALSE lets hasCompletionChanged report a change.
     */
    private Boolean loadedFlag;
    /**
     * clear() unsubscribes and drops what it holds, but the composite stays usable. After
     * unsubscribe() in onCleared, RxJava unsubscribes any later add at once.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    private ContentDownloader contentDownloader;
    /**
     * This is only used to read the current time for sendAliveSignal.
     */
    private ConnectivityHelper timeProvider;

    public enum DownloadingState {
        INITIATED,
        STARTED,
        IN_PROGRESS,
        FINISHED,
        ERROR
    }

    public enum ErrorType {
        ERROR_GENERAL,
        ERROR_COURSE_VIEW,
        ERROR_RULES_VALIDATION,
        ERROR_UNIT_CANNOT_VIEW,
        ERROR_UNIT_UNAVAILABLE_OFFLINE
    }

    public CourseViewModel() {
        super();
        courseSubject = rx.subjects.BehaviorSubject.create();
        // Both helpers come from the application component, so MainApplication must be set up
        // before this view model is built.
        contentDownloader = MainApplication.getInstance().getAppComponent().getContentDownloader();
        timeProvider = MainApplication.getInstance().getAppComponent().getConnectivityHelper();
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    void sendAliveSignal() {
        // Records the current time under "course.alive" in the preferences provided by
        // BaseViewModel.
        preferences.put("course.alive", timeProvider.getCurrentTime());
    }

    /**
     * A course never accessed gets "start". A course whose status equals "completed" ignoring
     * case, such as "Completed", gets "goto". Any other accessed course gets "resume".
     */
    public int getActionLabelRes(final Course course) {
        if (course.getLastAccess() == null) {
            return R.string.course_start;
        } else {
            if (course.getStatus() != null && course.getStatus().equalsIgnoreCase("completed")) {
                return R.string.course_goto;
            } else {
                return R.string.course_resume;
            }
        }
    }

	public void loadCourse(final boolean fetch, final boolean downloadIfPrepared) {
        // Clearing stops an earlier load, rules check or unit check still in flight. Only the
        // latest call can then publish, although a unit check from loadUnit is cancelled too.
        subscriptions.clear();
        Observable<Course> itemObservable;
        if (fetch) {
            // With fetch set, the server copy with its units is asked for directly, and the stored
            // copy is skipped.
            itemObservable = dataStore.getCourseWithUnits(courseId, downloadIfPrepared);
        } else {
            // first() keeps only the first stored emission, whether stored or refreshed. If that
            // source completes empty, RxJava signals NoSuchElementException, which takes the
            // non-network error path below.
            itemObservable = dataStore.getCourse(courseId)
                    .flatMap(course -> fetchIfNeeded(downloadIfPrepared, course))
                    .first();
        }
        final Subscription subscription = itemObservable.subscribe(new Observer<Course>() {
            @Override
            public void onNext(final Course retrievedCourse) {
                // The success is published before onCourseLoaded runs. Observers therefore get the
                // course even when isLoaded() is false and the course field is left unchanged.
                courseSubject.onNext(ApiResource.success(retrievedCourse));
                onCourseLoaded(retrievedCourse, downloadIfPrepared);
            }

            @Override
            public void onError(final Throwable e) {
                // Network failure: fall back to the stored course
                if (NetworkErrors.isNetworkError(e)) {
                    // The fallback passes false for downloading, so an offline load never enqueues
                    // downloads.
                    loadStoredCourse(courseId);
                } else {
                    // For a non-network failure, the access check decides between a general error
                    // and a course-view error.
                    validateCourseRules(e);
                }
            }

            @Override
            public void onCompleted() {
            }
        });
        subscriptions.add(subscription);
    }

	private Observable<Course> fetchIfNeeded(final boolean downloadIfPrepared, final Course course) {
        // Refresh from the server only when the stored copy asks for it
        if (course.needsRefresh()) {
            // Kept for the access check that a failed refresh runs.
            this.course = course;
            // The refresh passes downloadIfPrepared through, like the direct fetch path.
            return dataStore.getCourseWithUnits(courseId, downloadIfPrepared);
        }
        return Observable.just(course);
    }

    private void loadStoredCourse(final Integer id) {
        Subscription subscription = dataStore.getCourse(id).subscribe(new Observer<Course>() {
            @Override
            public void onNext(final Course retrievedCourse) {
                courseSubject.onNext(ApiResource.success(retrievedCourse));
                // Downloads are never started from the stored fallback.
                onCourseLoaded(retrievedCourse, false);
            }

            @Override
            public void onError(final Throwable e) {
                Timber.e(e, "There was an error loading the course.");
                // A failure to read the stored copy reports ERROR_GENERAL with no course attached.
                courseSubject.onNext(ApiResource.error(null, ErrorType.ERROR_GENERAL, e));
            }

            @Override
            public void onCompleted() {
            }
        });
        subscriptions.add(subscription);
    }

    private void onCourseLoaded(final Course retrievedCourse, final boolean downloadIfPrepared) {
        // A course not yet marked as loaded is ignored here. The field keeps its old value and
        // nothing is downloaded.
        if (!retrievedCourse.isLoaded()) {
            return;
        }
        course = retrievedCourse;
        if (downloadIfPrepared) {
            downloadCourse(retrievedCourse);
            // STARTED is published only after the units are handed to the downloader.
            setDownloadingState(DownloadingState.STARTED);
        }
    }

    private void downloadCourse(final Course course) {
        // Clearing unsubscribes the load that delivered this course and any other pending checks,
        // so no further events from them reach the subjects.
        subscriptions.clear();
        contentDownloader.enqueueUnits(course, course.getUnits());
    }

    private void validateCourseRules(final Throwable cause) {
        // The check runs on the course field. That field was set either by an earlier successful
        // load or by fetchIfNeeded just before a refresh.
        final Subscription subscription = new LessonAccessChecker(dataStore, course).checkAccess()
                .subscribe(new Observer<LessonAccessChecker.AccessResult>() {
                    @Override
                    public void onNext(final LessonAccessChecker.AccessResult access) {
                        // Every outcome of the check marks the download state as ERROR.
                        setDownloadingState(DownloadingState.ERROR);
                        // If the user may view the course, the failure is reported as a general
                        // error without data. Otherwise the course is attached with
                        // ERROR_COURSE_VIEW so the screen can still show it.
                        if (access == LessonAccessChecker.AccessResult.CAN_VIEW) {
                            Timber.w("There was an error loading the course: " + ErrorType.ERROR_GENERAL);
                            courseSubject.onNext(ApiResource.error(null, ErrorType.ERROR_GENERAL, cause));
                        } else {
                            Timber.w("There was an error loading the course: " + ErrorType.ERROR_COURSE_VIEW);
                            courseSubject.onNext(ApiResource.error(course, ErrorType.ERROR_COURSE_VIEW, cause));
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Timber.e(e, "There was an error during rules validation.");
                        setDownloadingState(DownloadingState.ERROR);
                        // If the check itself fails, ERROR_RULES_VALIDATION is used and no course
                        // is attached.
                        courseSubject.onNext(ApiResource.error(null, ErrorType.ERROR_RULES_VALIDATION, e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
        subscriptions.add(subscription);
    }

    public void loadUnit(CourseUnit unit) {
        // The unit is checked in order against the current course field, so a course should
        // already be loaded.
        Subscription subscription = new SequentialAccessChecker(dataStore, course, unit)
                .checkAccessSequentially(course)
                .subscribe(new Observer<LessonAccessChecker.AccessResult>() {
                    @Override
                    public void onNext(final LessonAccessChecker.AccessResult access) {
                        if (access != LessonAccessChecker.AccessResult.CAN_VIEW) {
                            // A denial carries the unit and the AccessResult itself as the error
                            // type, not an ErrorType value.
                            unitSubject.onNext(ApiResource.error(unit, access,
                                    new Throwable("The was an error during rules validation.")));
                        } else {
                            unitSubject.onNext(ApiResource.success(unit));
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Timber.e(e, "There was an error loading the unit.");
                        // A network failure is told apart so the screen can say the unit is
                        // unavailable offline. Any other failure is general.
                        if (NetworkErrors.isNetworkError(e)) {
                            unitSubject.onNext(ApiResource.error(null,
                                    ErrorType.ERROR_UNIT_UNAVAILABLE_OFFLINE, e));
                        } else {
                            unitSubject.onNext(ApiResource.error(null, ErrorType.ERROR_GENERAL, e));
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
        subscriptions.add(subscription);
    }

    public void queueNewStatuses(final List<UnitDownloadStatus> statuses) {
        contentDownloader.queueNewStatuses(statuses);
    }

    public Observable<RealmResults<UnitDownloadStatus>> queryDownloadStatuses(final RealmList<CourseUnit> units) {
        return dataStore.getLocalSource().getDownloadStatuses(units);
    }

    public void cancelDownload() {
        contentDownloader.restoreLimit();
    }

    public Observable<ApiResource<Course>> observeCourseResource() {
        return courseSubject.asObservable();
    }

    public Observable<ApiResource<CourseUnit>> observeUnit() {
        return unitSubject.asObservable();
    }

    public void publishResumeUnit(Integer unitId) {
        resumeUnitSubject.onNext(unitId);
    }

    /**
     * Null or empty gives false. Otherwise it stops at the first incomplete unit. For example,
     * [completed, open] gives true at the second unit.
     */
    public boolean hasIncompleteUnits(final List<CourseUnit> units) {
        if (units == null || units.size() == 0) {
            return false;
        }

        for (final CourseUnit unit : units) {
            if (!unit.isCompleted()) {
                return true;
            }
        }
        return false;
    }

    public Observable<Integer> observeResumeUnit() {
        return resumeUnitSubject.asObservable();
    }

    public Observable<Boolean> checkUnitAvailability(final CourseUnit unit) {
        // The downloader answers for the unit within the current course field.
        return contentDownloader.checkUnitComplete(course, unit);
    }

    public Observable<DownloadingState> observeDownloadingState() {
        return downloadingStateSubject.asObservable();
    }

    public void setDownloadingState(final DownloadingState downloadingState) {
        downloadingStateSubject.onNext(downloadingState);
    }

    public Observable<List<ActiveDownload>> observeDownloads() {
        // getActiveDownloads() is evaluated when this method is called, not when it is subscribed.
        // Subscribers get that snapshot, taken on the io scheduler, merged with the downloader's
        // live updates.
        return contentDownloader.getActiveDownloadsObservable().mergeWith(Observable.just(contentDownloader
                .getActiveDownloads()).subscribeOn(rx.schedulers.Schedulers.io()));
    }

    public int countIncompleteUnits() {
        // This needs a loaded course. A course with no unit list counts 0.
        final RealmList<CourseUnit> units = course.getUnits();
        if (units == null) {
            return 0;
        }
        int count = 0;
        // Each incomplete unit adds one. For example, three units with one completed give 2.
        for (final CourseUnit unit : course.getUnits()) {
            if (!unit.isCompleted()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * A null course, or one failing isValid(), is never completed. The "completed" check here is
     * case-sensitive, unlike getActionLabelRes. Any other status is left to CompletionRules.
     */
    boolean isCourseCompleted(Course course) {
        if (course == null || !course.isValid()) {
            return false;
        }

        if (course.getStatus() != null && course.getStatus().equals("completed")) {
            return true;
        }

        // A valid course whose status is not exactly "completed" is decided by CompletionRules.
        return CompletionRules.isCompleted(course);
    }

    void setLoadedFlag(Boolean flag) {
        loadedFlag = flag;
    }

    Boolean getLoadedFlag() {
        return loadedFlag;
    }

    /**
     * The completion has changed when the course now counts as completed (isCourseCompleted)
     * while the last recorded load (loadedFlag) was not completed.
     */
    boolean hasCompletionChanged(Course course) {
        // Boolean.FALSE.equals also handles null. With loadedFlag still null, the result is false
        // even for a completed course.
        return isCourseCompleted(course) && Boolean.FALSE.equals(loadedFlag);
    }

    @Override
    protected void onCleared() {
        // unsubscribe() ends all pending loads and checks before the base class clears its own
        // state.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        super.onCleared();
    }
}

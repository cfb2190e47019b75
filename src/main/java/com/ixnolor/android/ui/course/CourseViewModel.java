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

import e.a.a_2;
import io.realm.RealmList;
import io.realm.cf;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subjects.b_2;

public class CourseViewModel extends BaseViewModel {

    private int courseId;
    private Course course;
    private String title;
    private rx.subjects.a_2<ApiResource<Course>> courseSubject;
    private b_2<ApiResource<CourseUnit>> unitSubject = b_2.q();
    private b_2<Integer> progressSubject = b_2.q();
    private b_2<DownloadingState> downloadingStateSubject = b_2.q();
    private Boolean loadedFlag;
    private rx.h.b_2 subscriptions = new rx.h.b_2();

    private ContentDownloader courseRepository;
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
        courseSubject = rx.subjects.a_2.q();
        courseRepository = MainApplication.getInstance().getAppComponent().getContentDownloader();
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
        preferences.put("course.alive", timeProvider.getCurrentTime());
    }

    /**
     * A course never started gets the start label. A "completed" status, compared ignoring case,
     * gets the go-to label. Anything else, including a null status, gets the resume label.
     */
    public int getActionLabelRes(final Course course) {
        if (course.getStartedAt() == null) {
            return R.string.course_start;
        } else {
            if (course.getCompletionStatus() != null && course.getCompletionStatus().equalsIgnoreCase("completed")) {
                return R.string.course_goto;
            } else {
                return R.string.course_resume;
            }
        }
    }

	/**
	 * With fetch true the course is always refreshed from the server. Otherwise the stored copy is
	 * read and refreshed only when it reports needsRefresh(). Network errors fall back to the
	 * stored course, and all other errors go to rules validation.
	 */
	public void loadCourse(final boolean fetch, final boolean downloadIfPrepared) {
        subscriptions.c();
        Observable<Course> itemObservable;
        if (fetch) {
            itemObservable = RxHelper.refreshCourse(courseId, downloadIfPrepared);
        } else {
            itemObservable = RxHelper.getCourse(courseId)
                    .d(course -> fetchIfNeeded(downloadIfPrepared, course))
                    .h();
        }
        final Subscription subscription = itemObservable.subscribe(new Observer<Course>() {
            @Override
            public void onNext(final Course retrievedCourse) {
                // Success is published before onCourseLoaded runs. Subscribers therefore see the
                // course even when isLoaded() is false and the course field is left unchanged.
                courseSubject.a(ApiResource.success(retrievedCourse));
                onCourseLoaded(retrievedCourse, downloadIfPrepared);
            }

            @Override
            public void onError(final Throwable e) {
                // Network failure: fall back to the stored course
                if (NetworkErrors.isNetworkError(e)) {
                    fetchCourse(courseId);
                } else {
                    validateCourseRules(e);
                }
            }

            @Override
            public void onCompleted() {
            }
        });
        subscriptions.a(subscription);
    }

	/**
	 * The fetch argument carries the caller's downloadIfPrepared flag, not a decision about
	 * fetching.
	 */
	private Observable<Course> fetchIfNeeded(final boolean fetch, final Course course) {
        // Refresh from the server only when the stored copy asks for it
        if (course.needsRefresh()) {
            return RxHelper.refreshCourse(courseId, fetch);
        }
        return Observable.just(course);
    }

    /**
     * Fallback path after a network error. It passes false so that loading the stored copy never
     * starts a download. A failure here ends with ERROR_GENERAL and no course attached.
     */
    private void fetchCourse(final Integer id) {
        Subscription subscription = RxHelper.getCourse(id).subscribe(new Observer<Course>() {
            @Override
            public void onNext(final Course retrievedCourse) {
                onCourseLoaded(retrievedCourse, false);
            }

            @Override
            public void onError(final Throwable e) {
                a_2.b(e, "There was an error loading the course.");
                courseSubject.a(ApiResource.error(null, ErrorType.ERROR_GENERAL, e));
            }

            @Override
            public void onCompleted() {
            }
        });
        subscriptions.a(subscription);
    }

    /**
     * A course that is not loaded is ignored. The previous course stays in place and no download
     * is queued. STARTED is emitted only after the units have been enqueued.
     */
    private void onCourseLoaded(final Course retrievedCourse, final boolean downloadIfPrepared) {
        if (!retrievedCourse.isLoaded()) {
            return;
        }
        course = retrievedCourse;
        if (downloadIfPrepared) {
            downloadCourse(retrievedCourse);
            setDownloadingState(DownloadingState.STARTED);
        }
    }

    private void downloadCourse(final Course course) {
        subscriptions.c();
        courseRepository.enqueueUnits(course, course.getUnits());
    }

    /**
     * Every non-network load failure ends here, and the download state is always set to ERROR.
     * With CAN_VIEW the failure is unrelated to access, so no course is attached. Otherwise the
     * current course travels with ERROR_COURSE_VIEW.
     */
    private void validateCourseRules(final Throwable cause) {
        final Subscription subscription = new LessonAccessChecker(RxHelper, course).checkAccess()
                .subscribe(new Observer<LessonAccessChecker.AccessResult>() {
                    @Override
                    public void onNext(final LessonAccessChecker.AccessResult access) {
                        setDownloadingState(DownloadingState.ERROR);
                        if (access == LessonAccessChecker.AccessResult.CAN_VIEW) {
                            a_2.d("There was an error loading the course: " + ErrorType.ERROR_GENERAL);
                            courseSubject.a(ApiResource.error(null, ErrorType.ERROR_GENERAL, cause));
                        } else {
                            a_2.d("There was an error loading the course: " + ErrorType.ERROR_COURSE_VIEW);
                            courseSubject.a(ApiResource.error(course, ErrorType.ERROR_COURSE_VIEW, cause));
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        a_2.b(e, "There was an error during rules validation.");
                        setDownloadingState(DownloadingState.ERROR);
                        courseSubject.a(ApiResource.error(null, ErrorType.ERROR_RULES_VALIDATION, e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
        subscriptions.a(subscription);
    }

    /**
     * When access is denied, the unit is emitted with the AccessResult itself as the error type.
     * Network failures map to ERROR_UNIT_UNAVAILABLE_OFFLINE and other failures to ERROR_GENERAL,
     * and neither attaches the unit.
     */
    public void loadUnit(CourseUnit unit) {
        Subscription subscription = new SequentialAccessChecker(RxHelper, course, unit)
                .checkAccessSequentially(course)
                .subscribe(new Observer<LessonAccessChecker.AccessResult>() {
                    @Override
                    public void onNext(final LessonAccessChecker.AccessResult access) {
                        if (access != LessonAccessChecker.AccessResult.CAN_VIEW) {
                            unitSubject.a(ApiResource.error(unit, access,
                                    new Throwable("The was an error during rules validation.")));
                        } else {
                            unitSubject.a(ApiResource.success(unit));
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        a_2.b(e, "There was an error loading the unit.");
                        if (NetworkErrors.isNetworkError(e)) {
                            unitSubject.a(ApiResource.error(null,
                                    ErrorType.ERROR_UNIT_UNAVAILABLE_OFFLINE, e));
                        } else {
                            unitSubject.a(ApiResource.error(null, ErrorType.ERROR_GENERAL, e));
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
        subscriptions.a(subscription);
    }

    public void storeItems(final List<UnitDownloadStatus> units) {
        courseRepository.storeStatuses(units);
    }

    public Observable<cf<UnitDownloadStatus>> queryUnits(final RealmList<CourseUnit> units) {
        return RxHelper.getDownloadStatusDao().observeByUnits(units);
    }

    public void cancelDownload() {
        courseRepository.restoreLimit();
    }

    public Observable<ApiResource<Course>> observeCourse2() {
        return courseSubject.d();
    }

    public Observable<ApiResource<CourseUnit>> observeUnit() {
        return unitSubject.d();
    }

    public void publishProgress(Integer progress) {
        progressSubject.a(progress);
    }

    /**
     * A null or empty list counts as having no incomplete units.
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

    public Observable<Integer> observeProgress() {
        return progressSubject.d();
    }

    public Observable<Boolean> checkUnitAvailability(final CourseUnit unit) {
        return courseRepository.checkUnitComplete(course, unit);
    }

    public Observable<DownloadingState> observeDownloadingState() {
        return downloadingStateSubject.d();
    }

    public void setDownloadingState(final DownloadingState downloadingState) {
        downloadingStateSubject.a(downloadingState);
    }

    /**
     * The snapshot from getActiveDownloads() is taken when this method is called, not when the
     * result is subscribed.
     */
    public Observable<List<ActiveDownload>> observeDownloads() {
        return courseRepository.getActiveDownloadsObservable().e(Observable.just(courseRepository
                .getActiveDownloads()).b(rx.g.a_2.b()));
    }

    /**
     * Requires the course field to be set. A null unit list yields 0. For example, units with
     * completion flags true, false, false yield 2.
     */
    public int countIncompleteUnits() {
        final RealmList<CourseUnit> units = course.getUnits();
        if (units == null) {
            return 0;
        }
        int count = 0;
        for (final CourseUnit unit : course.getUnits()) {
            if (!unit.isCompleted()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * A null course, or one failing isValid(), is never accessible. The "completed" check here is
     * case-sensitive, unlike getActionLabelRes. Any other status is left to CompletionRules.
     */
    boolean isCourseAccessible(Course course) {
        if (course == null || !course.isValid()) {
            return false;
        }

        if (course.getCompletionStatus() != null && course.getCompletionStatus().equals("completed")) {
            return true;
        }

        return CompletionRules.isCompleted(course);
    }

    void setLoadedFlag(Boolean flag) {
        loadedFlag = flag;
    }

    Boolean getLoadedFlag() {
        return loadedFlag;
    }

    @Override
    protected void onCleared() {
        // Subscriptions are released before the base class finishes clearing.
        if (subscriptions != null) {
            subscriptions.g_();
        }
        super.onCleared();
    }
}

/*
 * Wraps the course API in observables that subscribe on the io scheduler and deliver on the
 * Android main thread, with a few exceptions that return the API observable unchanged. Some
 * results are changed before delivery: course and unit objects are prepared in place, search
 * responses become item lists, and course actions collapse to a single value. Attachment upload
 * skips the API interface, building a multipart POST by hand and bridging OkHttp's callbacks into
 * an RxJava emitter. Every call goes through one shared CourseStore, which loadDomainInfo also
 * updates with the loaded domain.
 */
package com.ixnolor.android.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixnolor.android.data.api.CourseStore;
import com.ixnolor.android.data.model.api.domain.DomainResponse;
import com.ixnolor.android.data.model.response.ActionResponse;
import com.ixnolor.android.data.model.response.CourseItemResponse;
import com.ixnolor.android.data.model.response.DetailsResponse;
import com.ixnolor.android.data.model.response.EnrollmentStatusResponse;
import com.ixnolor.android.data.model.api.LastViewedUnitUpdate;
import com.ixnolor.android.data.model.response.RegistrationResult;
import com.ixnolor.android.data.model.api.TestResult;
import com.ixnolor.android.data.model.response.UploadResponse;
import com.ixnolor.android.data.model.api.messages.Group;
import com.ixnolor.android.data.model.response.catalog.Category;
import com.ixnolor.android.data.model.response.catalog.Tag;
import com.ixnolor.android.data.model.response.catalog.TopicResponse;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.data.model.db.TermsContent;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.LastViewedUnit;
import com.ixnolor.android.data.model.db.TermsAcceptance;
import com.ixnolor.android.data.model.entity.course.CourseFlagResult;
import com.ixnolor.android.data.model.entity.course.CourseItemRequest;
import com.ixnolor.android.data.model.entity.course.DetailsRequest;
import com.ixnolor.android.data.model.entity.course.EnrollmentRequest;
import com.ixnolor.android.data.model.entity.course.ProfileEntity;
import com.ixnolor.android.data.model.entity.course.ReportEntity;
import com.ixnolor.android.data.model.entity.course.SectionEntity;
import com.ixnolor.android.data.model.entity.search.SearchResponse;
import com.ixnolor.android.data.model.entity.CourseSearchResult;
import com.ixnolor.android.data.model.entity.UnitProgress;
import com.ixnolor.android.data.model.entity.DomainListRequest;
import com.ixnolor.android.data.model.entity.NotificationsEntity;
import com.ixnolor.android.data.model.entity.UserInfo;
import com.ixnolor.android.data.model.request.CourseActionRequest;
import com.ixnolor.android.data.model.request.IltRegistrationAction;
import com.ixnolor.android.data.model.request.ProgressRequestBody;
import com.ixnolor.android.util.error.ErrorMapper;
import com.ixnolor.android.util.network.NetworkErrors;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DataRepository {

    /**
     * The one store behind every method: it supplies the API observables, the HTTP client and base
     * URL for uploads, and receives the domain stored by loadDomainInfo.
     */
    private final CourseStore service;

    public DataRepository(CourseStore service) {
        this.service = service;
    }

    public Observable<TermsAcceptance> loadCurrentAccount() {
        // Where subscribeOn sits in the chain does not change that the call is subscribed on the
        // io scheduler; observeOn moves delivery of the result to the main thread.
        return service.getApi().getTermsAcceptance()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    public Observable<TermsContent> loadSettings() {
        return service.getApi().getTermsContent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    public Observable<Grade> loadUser() {
        return service.getApi().getUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    public Observable<List<Course>> loadCourses() {
        // The map comes after observeOn, so prepare() runs on each course on the main thread, not
        // on the io thread.
        return service.getApi().getCourses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(DataRepository::initCourses);
    }

    /**
     * Takes a raw List so it can serve as the mapper here; a null list is passed through, an empty
     * one is returned untouched, and an element that is not a Course fails the cast with
     * ClassCastException. Each course is prepared in place and the same list is returned.
     */
    private static List initCourses(List list) {
        if (list == null) {
            return list;
        }

        for (Object o : list) {
            Course course = (Course) o;
            course.prepare();
        }

        return list;
    }

    public Observable<Course> loadCourse(Integer id) {
        return service.getApi().getCourse(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(DataRepository::initCourse);
    }

    /**
     * Prepares the course in place and hands back the same instance, so subscribers receive an
     * already prepared object.
     */
    private static Course initCourse(Course course) {
        course.prepare();
        return course;
    }

    public Observable<List<SearchResponse.SearchResponseItem>> loadLessons(Integer id) {
        // SearchResponse::toItems flattens the response into its item list, and it runs on the
        // main thread because it follows observeOn.
        return service.getApi().getLessons(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(SearchResponse::toItems);
    }

    public Observable<CourseUnit> loadEnrollment(Integer courseId, Integer unitId) {
        return service.getApi().getEnrollment(courseId, unitId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(DataRepository::initEnrollment);
    }

    /**
     * Same in-place pattern as initCourse, but calls prepareContent on the unit.
     */
    private static CourseUnit initEnrollment(CourseUnit response) {
        response.prepareContent();
        return response;
    }

    public Observable<Boolean> resetProgress(Integer course) {
        // The three course actions share sendRequest and differ only in which CourseActionRequest
        // constructor builds the body.
        return sendRequest(new CourseActionRequest(course));
    }

    public Observable<Boolean> submitRating(Integer course, Integer rating) {
        return sendRequest(new CourseActionRequest(course, rating));
    }

    public Observable<Boolean> submitComment(Integer course, String comment) {
        return sendRequest(new CourseActionRequest(course, comment));
    }

    private Observable<Boolean> sendRequest(CourseActionRequest request) {
        // flatMap sits before observeOn, so extractResult runs off the main thread and only its
        // result is delivered on the main thread.
        return service.getApi().sendCourseAction(request)
                .flatMap(DataRepository::extractResult)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * An error object in the response takes precedence over the success flag: its code and message
     * go through ErrorMapper.toResult, and that value is emitted instead of isSuccess(). Either
     * way one item is emitted and the stream completes; no onError is raised here.
     */
    private static Observable extractResult(ActionResponse details) {
        return details.getError() != null
                ? Observable.just(ErrorMapper.toResult(details.getError().getCode(), details.getError().getMessage()))
                : Observable.just(details.isSuccess());
    }

    public Observable<ReportEntity> loadReports() {
        return service.getApi().getReports()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ReportEntity> loadGrades() {
        return service.getApi().getGrades()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<CourseFlagResult> setCourseFlag(Integer courseId, Boolean flag) {
        return service.getApi().setCourseFlag(courseId, flag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<CourseItemResponse> loadBranch(Integer courseId) {
        return service.getApi().getBranch(courseId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<CourseItemResponse> loadCourseItem(CourseItemRequest body) {
        return service.getApi().getCourseItem(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<UploadResponse> uploadAttachment(final File attachment, final String type) {
        // Each subscription runs performUpload on the io scheduler and starts a new upload. LATEST
        // backpressure keeps only the newest pending item when the subscriber lags, and distinct
        // drops any item whose hashCode was already seen, so emissions with equal hash codes reach
        // the subscriber once.
        return Observable.<UploadResponse>create(subscriber -> performUpload(attachment, type, subscriber), Emitter.BackpressureMode.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinct(UploadResponse::hashCode);
    }

    /**
     * Builds the body, which carries the emitter, then the POST request, and enqueues it, so this
     * returns at once; results arrive on OkHttp's callback thread before observeOn moves them to
     * the main thread.
     */
    private void performUpload(File attachment, String type, Emitter subscriber) {
        MultipartBody body = buildUploadBody(attachment, subscriber);
        final Request request = buildUploadRequest(body, type);
        if (request == null) {
            subscriber.onError(new Throwable("Couldn't create uploading request"));
            return;
        }

        service.getHttpClient()
                    .newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    // Connection or I/O failures that happen before any response are forwarded
                    // unchanged.
                    subscriber.onError(e);
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    // Any status outside 200–299 takes the failure path; a successful status still
                    // needs a parseable body to count as success.
                    if (!response.isSuccessful()) {
                        handleUploadFailure(response, subscriber);
                    } else {
                        handleUploadResponse(response, subscriber);
                    }
                }
            });
    }

    /**
     * The message comes from the error body through NetworkErrors.parseMessage and is empty when
     * there is no body.
     */
    private void handleUploadFailure(final Response response, final Emitter<UploadResponse> subscriber) {
        String message = "";
        try {
            message = response.body() != null ? NetworkErrors.parseMessage(response.body().string()) : "";
        } catch (IOException e) {
            message = e.getMessage();
        } finally {
            // Reported once, with the error body or the read failure message
            subscriber.onError(new Throwable(message));
        }
    }

    private MultipartBody buildUploadBody(final File attachment, final Emitter<UploadResponse> subscriber) {
        // The file travels in a single form-data part named "attachment" whose filename is the
        // file's own name, and ProgressRequestBody receives both the file and the upload's
        // emitter.
        final MultipartBody.Part part = MultipartBody.Part.createFormData("attachment", attachment.getName(), new ProgressRequestBody(attachment, subscriber));

        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addPart(part).build();
    }

    private Request buildUploadRequest(final MultipartBody body, final String attachmentType) {
        // The base URL is joined with no separator, so it must end in a slash; for type "pdf" the
        // path ends in "uploadattachment/type:pdf".
        final String uri = service.getBaseUrl() + "uploadattachment/type:" + attachmentType;

        return new Request.Builder().post(body).url(uri).build();
    }

    private void handleUploadResponse(final Response response, final Emitter<UploadResponse> subscriber) {
        if (response.body() == null) {
            subscriber.onError(new Throwable("Attachment upload response body is null"));
            return;
        }

        try {
            // The body is read into a string once and parsed by Gson in a single pass; an OkHttp
            // response body cannot be read a second time.
            final UploadResponse uploadResponse =
                    new Gson().fromJson(response.body().string(), UploadResponse.class);
            // Success needs all three: a parsed object, isSuccess() true and non-null data.
            // Anything less, including a JSON null that makes fromJson return null, ends in
            // onError instead of onNext.
            if (uploadResponse != null && uploadResponse.isSuccess() && uploadResponse.getData() != null) {
                subscriber.onNext(uploadResponse);
                subscriber.onCompleted();

                timber.log.Timber.v("Attachment upload completed successfully");
            } else {
                subscriber.onError(new Throwable("Could not parse attachment upload response"));
            }
        } catch (IOException | JsonParseException e) {
            // A failed body read and malformed JSON both surface as onError with the original
            // exception.
            subscriber.onError(e);
        }
    }

    public Observable<TopicResponse> loadByKey(String id) {
        return service.getApi().getByKey(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<SearchResponse.SearchResponseItem>> loadLessonsByKey(String id) {
        // Unlike most loaders here, this returns the API observable with no scheduler set, so the
        // caller picks the threads; the same holds for the other methods that only return a
        // getApi() call.
        return service.getApi().getLessonsByKey(id);
    }

    public Observable<ProfileEntity> loadProfile() {
        return service.getApi().getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SectionEntity> loadSection(Integer id) {
        return service.getApi().getSection(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<EnrollmentStatusResponse> loadEnrollmentStatus(EnrollmentRequest body) {
        return service.getApi().getEnrollmentStatus(body);
    }

    public Observable<DetailsResponse> loadDetails(DetailsRequest r) {
        return service.getApi().getDetails(r);
    }

    public Observable<ActionResponse> loadItemDetails(Integer id, DetailsRequest r) {
        return service.getApi().getItemDetails(id, r);
    }

    public Observable<ActionResponse> loadAnswers(Integer id) {
        return service.getApi().getAnswers(id);
    }

    public Observable<TopicResponse> loadTopics(String id) {
        return service.getApi().getTopics(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ActionResponse> loadUnits(Integer courseId, Integer itemId) {
        return service.getApi().getUnits(courseId, itemId);
    }

    public Observable<ActionResponse> loadCompletion(Integer itemId) {
        return service.getApi().getCompletion(itemId);
    }

    public Observable<EnrollmentStatusResponse> loadEnrollmentFor(Integer id, EnrollmentRequest body) {
        return service.getApi().getEnrollmentFor(id, body);
    }

    public Observable<Map<String, TestResult>> loadDomains(List<UnitProgress> domains) {
        // The list is sent wrapped in a DomainListRequest rather than as a bare body.
        DomainListRequest request = new DomainListRequest();
        request.setDomains(domains);
        return service.getApi().getDomains(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<RegistrationResult>> loadRegistrationActions(List<IltRegistrationAction> body) {
        return service.getApi().sendRegistrationActions(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ActionResponse> loadByName(String name) {
        return service.getApi().getByName(name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<NotificationsEntity> loadNotifications() {
        return service.getApi().getNotifications()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<CourseSearchResult> searchCourses(Integer catId, String query, Integer page) {
        // Picks one of four endpoints based on which optional arguments are null. Neither query
        // nor page gives searchCourses(catId), a query alone gives searchCoursesByQuery, a page
        // alone gives searchCoursesPage, and both give searchCoursesPageByQuery, which takes the
        // page before the query. For example, query "java" and page 2 call
        // searchCoursesPageByQuery(catId, 2, "java").
        return ((query == null && page == null)
                        ? service.getApi().searchCourses(catId) : (query != null && page == null)
                        ? service.getApi().searchCoursesByQuery(catId, query) : (query == null)
                        ? service.getApi().searchCoursesPage(catId, page) : service.getApi().searchCoursesPageByQuery(catId, page, query))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Grade> loadCourseInfo(Integer courseId) {
        return service.getApi().getCourseInfo(courseId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<UserInfo> loadUserInfo(Integer userId) {
        return service.getApi().getUserInfo(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<LastViewedUnitUpdate>> loadByIds(List<LastViewedUnit> records) {
        return service.getApi().getByIds(records)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Category>> loadAllCategories() {
        return service.getApi().getCategories();
    }

    public Observable<List<Tag>> loadAllTags() {
        return service.getApi().getTags();
    }

    // The REST client is the sign-in screens' session: it keeps the domain they load.
    public CourseStore getSession() {
        // Callers get the live store itself, so a domain they set on it is seen by every method
        // here.
        return service;
    }

    public Observable<DomainResponse> loadDomainInfo(String domain) {
        return service.getApi().getDomainInfo(domain)
                .doOnNext(service::setDomain)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    public Observable<List<Group>> loadGroups() {
        return service.getApi().getGroups()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }
}

/*
 * Declares the LMS endpoints as a Retrofit interface; CourseStore.getApi builds an implementation
 * against a base URL that always ends with "/", so each relative path here lands under it. Every
 * method returns an RxJava 1 Observable that sends its request when subscribed, and bodies go both
 * ways through CourseStore's Gson, which carries the RealmList and SCORM data adapters. Paths put
 * each value after a "name:" prefix in its own segment, so getCourse(5) requests "courses/id:5"
 * under the base URL.
 */
package com.ixnolor.android.data.api;

import com.ixnolor.android.data.model.api.LastViewedUnitUpdate;
import com.ixnolor.android.data.model.api.TestResult;
import com.ixnolor.android.data.model.api.domain.DomainResponse;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.data.model.db.LastViewedUnit;
import com.ixnolor.android.data.model.db.TermsAcceptance;
import com.ixnolor.android.data.model.db.TermsContent;
import com.ixnolor.android.data.model.entity.CourseSearchResult;
import com.ixnolor.android.data.model.entity.DomainListRequest;
import com.ixnolor.android.data.model.entity.NotificationsEntity;
import com.ixnolor.android.data.model.entity.UserInfo;
import com.ixnolor.android.data.model.entity.course.CourseFlagResult;
import com.ixnolor.android.data.model.entity.course.CourseItemRequest;
import com.ixnolor.android.data.model.entity.course.DetailsRequest;
import com.ixnolor.android.data.model.entity.course.EnrollmentRequest;
import com.ixnolor.android.data.model.entity.course.ProfileEntity;
import com.ixnolor.android.data.model.entity.course.ReportEntity;
import com.ixnolor.android.data.model.entity.course.SectionEntity;
import com.ixnolor.android.data.model.entity.search.SearchResponse;
import com.ixnolor.android.data.model.request.CourseActionRequest;
import com.ixnolor.android.data.model.request.IltRegistrationAction;
import com.ixnolor.android.data.model.response.ActionResponse;
import com.ixnolor.android.data.model.response.CourseItemResponse;
import com.ixnolor.android.data.model.response.DetailsResponse;
import com.ixnolor.android.data.model.response.EnrollmentStatusResponse;
import com.ixnolor.android.data.model.response.RegistrationResult;
import com.ixnolor.android.data.model.api.messages.Group;
import com.ixnolor.android.data.model.response.catalog.Category;
import com.ixnolor.android.data.model.response.catalog.Tag;
import com.ixnolor.android.data.model.response.catalog.TopicResponse;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The LMS REST API, relative to the session's base URL. Path parameters are written
 * "name:value", as in the attachment upload URL.
 */
public interface LmsApi {

    // Accepts the terms for the signed-in user.
    @POST("terms/accept")
    Observable<TermsAcceptance> getTermsAcceptance();

    /**
     * Fetches the terms text; accepting them goes through the POST above.
     */
    @GET("terms")
    Observable<TermsContent> getTermsContent();

    /**
     * Same Grade type as getCourseInfo, which asks for the current user within one course.
     */
    @GET("users/current")
    Observable<Grade> getUser();

    @GET("courses")
    Observable<List<Course>> getCourses();

    @GET("courses/id:{id}")
    Observable<Course> getCourse(@Path("id") Integer id);

    /**
     * Returns the course's shared files as a SearchResponse, whose SearchResponseItem is also the
     * element type of the keyword search below.
     */
    @GET("sharedfiles/course_id:{id}")
    Observable<SearchResponse> getLessons(@Path("id") Integer id);

    @GET("units/course_id:{courseId}/id:{unitId}")
    Observable<CourseUnit> getEnrollment(@Path("courseId") Integer courseId, @Path("unitId") Integer unitId);

    @POST("courseaction")
    Observable<ActionResponse> sendCourseAction(@Body CourseActionRequest request);

    @GET("reports")
    Observable<ReportEntity> getReports();

    @GET("grades")
    Observable<ReportEntity> getGrades();

    /**
     * The Boolean goes into the path as its text, so setCourseFlag(7, true) posts to
     * "courseflag/course_id:7/flag:true" with no body.
     */
    @POST("courseflag/course_id:{courseId}/flag:{flag}")
    Observable<CourseFlagResult> setCourseFlag(@Path("courseId") Integer courseId, @Path("flag") Boolean flag);

    @GET("branch/course_id:{courseId}")
    Observable<CourseItemResponse> getBranch(@Path("courseId") Integer courseId);

    /**
     * The request object is written as the JSON body by the Gson converter; the reply has the same
     * type as getBranch.
     */
    @POST("courseitem")
    Observable<CourseItemResponse> getCourseItem(@Body CourseItemRequest body);

    @GET("topics/key:{key}")
    Observable<TopicResponse> getByKey(@Path("key") String key);

    // Units and shared files whose name or description holds the key.
    @GET("search")
    Observable<List<SearchResponse.SearchResponseItem>> getLessonsByKey(@Query("query") String key);

    @GET("profile")
    Observable<ProfileEntity> getProfile();

    @GET("sections/id:{id}")
    Observable<SectionEntity> getSection(@Path("id") Integer id);

    @POST("enrollmentstatus")
    Observable<EnrollmentStatusResponse> getEnrollmentStatus(@Body EnrollmentRequest body);

    @POST("details")
    Observable<DetailsResponse> getDetails(@Body DetailsRequest body);

    @POST("details/id:{id}")
    Observable<ActionResponse> getItemDetails(@Path("id") Integer id, @Body DetailsRequest body);

    @GET("answers/id:{id}")
    Observable<ActionResponse> getAnswers(@Path("id") Integer id);

    @GET("topics/name:{name}")
    Observable<TopicResponse> getTopics(@Path("name") String name);

    @GET("items/course_id:{courseId}/id:{itemId}")
    Observable<ActionResponse> getUnits(@Path("courseId") Integer courseId, @Path("itemId") Integer itemId);

    @GET("completion/id:{id}")
    Observable<ActionResponse> getCompletion(@Path("id") Integer id);

    @POST("enrollment/id:{id}")
    Observable<EnrollmentStatusResponse> getEnrollmentFor(@Path("id") Integer id, @Body EnrollmentRequest body);

    // Submits unit progress; the results are keyed by unit id.
    @POST("progress")
    Observable<Map<String, TestResult>> getDomains(@Body DomainListRequest body);

    /**
     * The whole list is sent as one JSON array in a single request.
     */
    @POST("registrations")
    Observable<List<RegistrationResult>> sendRegistrationActions(@Body List<IltRegistrationAction> body);

    @GET("groups/name:{name}")
    Observable<ActionResponse> getByName(@Path("name") String name);

    @GET("notifications")
    Observable<NotificationsEntity> getNotifications();

    @GET("catalog")
    Observable<CourseSearchResult> searchCourses(@Query("category_id") Integer catId);

    @GET("catalog")
    Observable<CourseSearchResult> searchCoursesByQuery(@Query("category_id") Integer catId, @Query("query") String query);

    @GET("catalog")
    Observable<CourseSearchResult> searchCoursesPage(@Query("category_id") Integer catId, @Query("page") Integer page);

    /**
     * Parameters follow the argument order: (3, 2, "java") requests
     * "catalog?category_id=3&page=2&query=java".
     */
    @GET("catalog")
    Observable<CourseSearchResult> searchCoursesPageByQuery(@Query("category_id") Integer catId, @Query("page") Integer page, @Query("query") String query);

    @GET("users/current/course_id:{courseId}")
    Observable<Grade> getCourseInfo(@Path("courseId") Integer courseId);

    @GET("users/id:{userId}")
    Observable<UserInfo> getUserInfo(@Path("userId") Integer userId);

    // Submits last viewed units.
    @POST("lastviewedunits")
    Observable<List<LastViewedUnitUpdate>> getByIds(@Body List<LastViewedUnit> records);

    @GET("categories")
    Observable<List<Category>> getCategories();

    @GET("tags")
    Observable<List<Tag>> getTags();

    /**
     * The name is one encoded path segment; the DomainResponse returned is the type
     * CourseStore.setDomain stores, where it also becomes the domain info.
     */
    @GET("domains/name:{name}")
    Observable<DomainResponse> getDomainInfo(@Path("name") String name);

    // The groups a message can be sent to.
    @GET("groups")
    Observable<List<Group>> getGroups();
}

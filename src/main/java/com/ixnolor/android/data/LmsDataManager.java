/*
 * Mediates between a remote DataRepository and a local RealmDatabase and hands callers RxJava 1
 * Observables. Many public methods forward straight to one source. The rest combine the two: they
 * read the Realm cache and go to the network when it is empty or stale, or they write network
 * results inside executeTransaction and then read the stored rows back. Queued unit progress and
 * last-viewed records are submitted in batches, and only the submitted rows are deleted after
 * success. When a direct submission fails with a network error, the progress is applied to the
 * local rows instead. Two boolean flags keep the batch submitters from starting overlapping runs.
 */
package com.ixnolor.android.data;

import com.ixnolor.android.data.api.CourseStore;
import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.model.response.CourseItemResponse;
import com.ixnolor.android.data.model.response.EnrollmentStatusResponse;
import com.ixnolor.android.data.model.response.DetailsResponse;
import com.ixnolor.android.data.model.api.LastViewedUnitUpdate;
import com.ixnolor.android.data.model.response.ActionResponse;
import com.ixnolor.android.data.model.api.TestResult;
import com.ixnolor.android.data.model.api.domain.DomainResponse;
import com.ixnolor.android.data.model.api.messages.Group;
import com.ixnolor.android.data.model.response.catalog.Category;
import com.ixnolor.android.data.model.response.catalog.TopicResponse;
import com.ixnolor.android.data.model.response.catalog.Tag;
import com.ixnolor.android.data.model.db.Account;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.data.model.db.LastViewedUnit;
import com.ixnolor.android.data.model.db.RecentSearch;
import com.ixnolor.android.data.model.db.TermsAcceptance;
import com.ixnolor.android.data.model.db.TermsContent;
import com.ixnolor.android.data.model.entity.CourseUpdateResult;
import com.ixnolor.android.data.model.entity.SearchResult;
import com.ixnolor.android.data.model.entity.SearchResultMapper;
import com.ixnolor.android.data.model.entity.UnitProgress;
import com.ixnolor.android.data.model.entity.UnitProgressValidator;
import com.ixnolor.android.data.model.entity.UnitUpdateResult;
import com.ixnolor.android.data.model.entity.UserCourse;
import com.ixnolor.android.data.model.entity.UserCourseMapper;
import com.ixnolor.android.data.model.entity.UserEvent;
import com.ixnolor.android.data.model.entity.UserEventMapper;
import com.ixnolor.android.data.model.entity.course.ReportEntity;
import com.ixnolor.android.data.model.entity.course.CourseFlagResult;
import com.ixnolor.android.data.model.entity.course.CourseItemRequest;
import com.ixnolor.android.data.model.entity.course.SectionEntity;
import com.ixnolor.android.data.model.entity.course.EnrollmentRequest;
import com.ixnolor.android.data.model.entity.course.DetailsRequest;
import com.ixnolor.android.data.model.entity.course.ProfileEntity;
import com.ixnolor.android.data.model.entity.search.SearchResponse;
import com.ixnolor.android.util.network.NetworkErrors;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.ixnolor.android.util.log.Logger;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LmsDataManager {
    /**
     * Network side. It is protected, like localSource, so subclasses can reach both sources
     * directly.
     */
    protected DataRepository remoteSource;
    protected RealmDatabase localSource;

    /**
     * Raised by submitUnitUpdates before its stream starts. It is lowered when the batch finds
     * nothing pending, finishes, or fails. While it is true, a call without retry returns
     * UPDATE_ACTION_ALREADY_IN_PROGRESS and touches neither source.
     */
    protected boolean unitUpdateInProgress = false;
    /**
     * Same guard for submitCourseUpdates. It is raised and lowered at the matching points of that
     * chain.
     */
    private boolean courseUpdateInProgress = false;


    public LmsDataManager(DataRepository remoteSource, RealmDatabase localSource) {
        this.remoteSource = remoteSource;
        this.localSource = localSource;
    }


    // always returns cached list
    public Observable<RealmResults<Grade>> getCachedUnits() {
        return this.localSource.getSessions();
    }

    /**
     * Fetches the user from the server and stores it through saveSession. It then discards the
     * save's result and re-reads the cached sessions. The emitted Grade is therefore the first
     * stored row, not the network object, and it is null when the cache is empty.
     */
    public Observable<Grade> syncUnits() {
        return this.remoteSource
                .loadUser()
                .flatMap(this::storeUnit)
                .flatMap(this::getUnitsOrEmpty)
                .map(LmsDataManager::firstOrNull);
    }

    /**
     * The raw return type lets the next flatMap accept whatever saveSession emits; that value is
     * ignored.
     */
    private Observable storeUnit(Grade unit) {
        return this.localSource.saveSession(unit);
    }

    // will always return this.getCachedUnits()
    private Observable getUnitsOrEmpty(Object ignore) {
        return this.getCachedUnits();
    }

    /**
     * Casts the raw value from getUnitsOrEmpty back to RealmResults<Grade>. With zero rows it
     * returns null, which RxJava 1 delivers as an ordinary item. If anything other than
     * RealmResults arrives, the cast throws inside map and reaches subscribers as onError.
     */
    private static Object firstOrNull(Object resolver) {
        RealmResults<Grade> results = (RealmResults<Grade>) resolver;

        if (results.size() < 1) {
            return null;
        }

        return results.get(0);
    }



    /**
     * This method and getCourseUpdates are plain remote calls; nothing they return is written to
     * Realm.
     */
    public Observable<TermsContent> getUnitUpdates() {
        return this.remoteSource.loadSettings();
    }

    public Observable<TermsAcceptance> getCourseUpdates() {
        return this.remoteSource.loadCurrentAccount();
    }


    /**
     * Emits a List built from the cached rows, or the network list when the cache has no courses.
     */
    public Observable<List<Course>> getCourseList() {

        // try to get Courses from local DB
        Observable<RealmResults<Course>> courses = this.localSource.getCourses();

        // if there are no Courses locally, try fetching from network
        return courses.flatMap(this::toListOrRefresh);
    }

    /**
     * The raw return type lets both branches pass through flatMap: the Observable from
     * refreshCourseList and Observable.just of an ArrayList. For example, three cached courses
     * give a list of those three, and zero cached courses trigger a network load.
     */
    private Observable toListOrRefresh(RealmResults<Course> courses) {

        int size = courses.size();

        // if there are no Courses locally, try fetching from network
        if (size == 0) {
            return this.refreshCourseList();
        }

        // Sized to the result count. The loop copies references, so the elements are still the
        // objects iterated from the RealmResults, not detached copies.
        ArrayList<Course> courseList = new ArrayList(size);
        for (Course course : courses) {
            courseList.add(course);
        }
        return Observable.just(courseList);
    }

    /**
     * The emitted list is the one the server returned, not rows read back from Realm.
     */
    public Observable<List<Course>> refreshCourseList() {

        // try to fetch Courses from network
        Observable<List<Course>> courses = this.remoteSource.loadCourses();

        // save Courses in local DB
        return courses.map(this::persistCourses);
    }

    private List<Course> persistCourses(List<Course> courses) {
        // subscribe() starts the save, but its outcome is not part of this stream. The method
        // returns the list it was given whether or not the write succeeds.
        this.localSource.saveCourses(courses).subscribe();
        return courses;
    }

    /**
     * Cache only; there is no network fallback, unlike getCourseWithUnits.
     */
    public Observable<Course> getCourse(Integer courseId) {
        return this.localSource.getCourseById(courseId);
    }



    /**
     * From here to updateEnrollment, each method is a one-call pass-through to the remote source,
     * with no caching.
     */
    public Observable<ReportEntity> getUserInfo() {
        return this.remoteSource.loadReports();
    }

    public Observable<ReportEntity> getUserProfile() {
        return this.remoteSource.loadGrades();
    }

    /**
     * Despite its name, this method sends a flag change through setCourseFlag and reads nothing
     * from the cache.
     */
    public Observable<CourseFlagResult> getCourseById(Integer courseId, Boolean flag) {
        return this.remoteSource.setCourseFlag(courseId, flag);
    }

    public Observable<CourseItemResponse> getCourseBranch(Integer courseId) {
        return this.remoteSource.loadBranch(courseId);
    }

    public Observable<CourseItemResponse> initCourse(CourseItemRequest request) {
        return this.remoteSource.loadCourseItem(request);
    }


    public Observable<TopicResponse> getByKey(String key) {
        return this.remoteSource.loadByKey(key);
    }

    public Observable<List<SearchResponse.SearchResponseItem>> getUnitsByKey(String key) {
        return this.remoteSource.loadLessonsByKey(key);
    }

    public Observable<ProfileEntity> getProfileInfo() {
        return this.remoteSource.loadProfile();
    }

    public Observable<SectionEntity> getCourseUnits(Integer id) {
        return this.remoteSource.loadSection(id);
    }

    public Observable<ActionResponse> getCourseSections(Integer id) {
        return this.remoteSource.loadAnswers(id);
    }

    public Observable<ActionResponse> getCourseProgress(Integer id) {
        return this.remoteSource.loadCompletion(id);
    }

    public Observable<DetailsResponse> getDetails(DetailsRequest request) {
        return this.remoteSource.loadDetails(request);
    }

    public Observable<ActionResponse> getItemDetails(Integer id, DetailsRequest request) {
        return this.remoteSource.loadItemDetails(id, request);
    }

    public Observable<TopicResponse> getUnitsByName(String name) {
        return this.remoteSource.loadTopics(name);
    }

    public Observable<ActionResponse> getCourseUnitList(Integer courseId, Integer itemId) {
        return this.remoteSource.loadUnits(courseId, itemId);
    }

    public Observable<EnrollmentStatusResponse> getEnrollment(EnrollmentRequest request) {
        return this.remoteSource.loadEnrollmentStatus(request);
    }

    public Observable<EnrollmentStatusResponse> updateEnrollment(Integer id, EnrollmentRequest request) {
        return this.remoteSource.loadEnrollmentFor(id, request);
    }

    /**
     * Without forceNetwork, the cached course decides the path in loadCourseUnits. With it, the
     * cache is skipped and fetchCourse overwrites the stored course.
     */
    public Observable<Course> getCourseWithUnits(Integer courseId, boolean forceNetwork) {

        if (!forceNetwork) {
            // there was no user initiated reload call:
            // try loading from local cache first, fetch from network if none there
            return this.localSource.getCourseById(courseId)
                    .flatMap(course -> this.loadCourseUnits(courseId, course));
        }

        // fetch from network, override local cache on success
        return this.fetchCourse(courseId);
    }

    /**
     * Three cases end in a full fetchCourse overwrite: no cached course, an expired one, or one
     * with a null or empty unit list. Otherwise the server is still called, but the response is
     * merged into the stored units by saveCourseUnits and not written over them. In every path the
     * course finally emitted is read from Realm. The raw type lets the differently typed branches
     * share one return.
     */
    private Observable loadCourseUnits(Integer courseId, Course upstream) {
        if (upstream == null || upstream.isExpired()) {
            return this.fetchCourse(courseId);
        }

        RealmList<CourseUnit> units = upstream.getUnits();
        boolean hasUnits = units != null && units.size() >= 1;
        if (!hasUnits) {
            return this.fetchCourse(courseId);
        }

        return this.remoteSource
                .loadCourse(courseId)
                .flatMap(downstream -> this.saveCourseUnits(courseId, downstream))
                .flatMap(saved -> this.getCachedCourse(courseId, saved));
    }

    /**
     * executeTransaction runs the merge inside a write transaction and emits a Boolean. The next
     * step ignores that value and re-reads the course.
     */
    private Observable<Boolean> saveCourseUnits(Integer courseId, Course updated) {
        return this.localSource.executeTransaction((Realm realm) -> {
            replaceCourseUnits(courseId, updated, realm);
        });
    }

    /**
     * Merges the server's units into the stored course, matching units by id. Stored units whose
     * id the server also sent are kept as stored, and the server's copy of them is not written.
     * Server units with new ids are inserted with fresh local-change marks. Stored units the
     * server no longer lists are deleted. When the course or its unit list is missing locally,
     * there is nothing to merge, and the server course is written whole.
     */
    private static void replaceCourseUnits(Integer courseId, Course updatedCourse, Realm realm) {
        Course localCourse = realm
                .where(Course.class)
                .equalTo("id", courseId)
                .findFirst();

        if (localCourse == null) {
            realm.insertOrUpdate(updatedCourse);
            return;
        }

        RealmList<CourseUnit> currentUnits = localCourse.getUnits();
        boolean hasCurrentUnits = currentUnits != null && currentUnits.size() >= 1;
        if (!hasCurrentUnits) {
            realm.insertOrUpdate(updatedCourse);
            return;
        }

        // Example: the stored ids are [1,2,3] and the server sends [2,3,4]. toDelete starts as
        // [1,2,3]. Server ids 2 and 3 remove their matches, and 4 finds none, so toStore becomes
        // [4] and unit 1 is deleted.
        ArrayList<CourseUnit> toStore = new ArrayList();
        ArrayList<CourseUnit> toDelete = new ArrayList(currentUnits);

        // Each server unit consumes at most one stored match. If the server lists an id twice, the
        // second copy finds no match and is added to toStore as well.
        for (CourseUnit remoteUnit : updatedCourse.getUnits()) {
            boolean wasFound = false;

            for (CourseUnit oldUnit : toDelete) {
                if (Objects.equals(oldUnit.getId(), remoteUnit.getId())) {
                    // Removing from toDelete while looping over it works only because the loop
                    // breaks right after. Continuing the iteration would throw
                    // ConcurrentModificationException.
                    toDelete.remove(oldUnit);
                    wasFound = true;
                    break;
                }
            }

            if (!wasFound) {
                // The flags are reset and then set on the incoming object, so a new unit is stored
                // with the marks markLocalChanges sets, whatever flags it arrived with.
                remoteUnit.clearLocalChanges();
                remoteUnit.markLocalChanges();
                toStore.add(remoteUnit);
            }
        }

        // New units are written before the stale ones are deleted and before the course row is
        // relinked below.
        realm.insertOrUpdate(toStore);

        for (CourseUnit unit : toDelete) {
            // Each delete has its own try, so one failing unit is logged and the others are still
            // removed inside the same transaction.
            try {
                unit.deleteFromRealm();
            } catch (Exception exception) {
                Logger.error(exception, "Could not delete stale Unit from database.");
            }
        }

        // The saved course carries the locally held unit list rather than the server's list,
        // followed by the units the server added. subList(0, size) takes all of it.
        RealmList<CourseUnit> updateUnits = new RealmList<>();
        updateUnits.addAll(currentUnits.subList(0, currentUnits.size()));
        updateUnits.addAll(toStore);

        updatedCourse.setUnits(updateUnits);
        // Written last, so the course row carries the merged list built just above and not the
        // server's list.
        realm.insertOrUpdate(updatedCourse);
    }

    /**
     * This method, loadCourseFromDb, getUnitFromDb and getUnitFromCache all ignore the Boolean
     * from the transaction. They exist to chain a re-read of the row by id after the write.
     */
    private Observable getCachedCourse(Integer courseId, Boolean saved) {
        return this.localSource.getCourseById(courseId);
    }

    // fetches from server, only reads back from DB
    private Observable<Course> fetchCourse(Integer courseId) {
        // A failure in loadCourse or in the transaction ends the stream with that error; nothing
        // falls back to the cache here.
        return this.remoteSource
                .loadCourse(courseId)
                .flatMap(this::saveCourse)
                .flatMap(saved -> this.loadCourseFromDb(courseId, saved));
    }

    // saves the Course in DB
    private Observable<Boolean> saveCourse(Course course) {
        return this.localSource.executeTransaction((Realm realm) -> {
            writeCourse(course, realm);
        });
    }

    // writes to DB inside the transaction
    private static void writeCourse(Course course, Realm realm) {
        realm.insertOrUpdate(course);
    }

    private Observable loadCourseFromDb(Integer courseId, Boolean saved) {
        return this.localSource.getCourseById(courseId);
    }


    // get Unit from cache, refreshing it from network when needed
    public Observable<CourseUnit> getUnit(Integer courseId, Integer unitId) {

        return this.localSource
                .getUnitById(unitId)
                .flatMap(unit -> this.resolveUnit(courseId, unitId, unit));
    }

    /**
     * A unit flagged as updating, pending sync or cached is refreshed from the server on the io
     * scheduler, with fallbackUnit handling errors. Any other unit is emitted from the cache
     * through storePendingUnit. Both paths deliver on the Android main thread.
     */
    private Observable resolveUnit(Integer courseId, Integer unitId, CourseUnit unit) {

        // refresh from the server, falling back to the cache on error
        if (unit.isUpdating() || unit.isPendingSync() || unit.isCached()) {
            return this.updateUnit(courseId, unitId)
                    .onErrorResumeNext((Throwable exception) -> this.fallbackUnit(unit, unitId, exception))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        // Here cached and unit are the same object, so storePendingUnit receives it as both its
        // stored and downloaded argument.
        return Observable
                .just(unit)
                .flatMap(cached -> this.storePendingUnit(unitId, unit, cached))
                .observeOn(AndroidSchedulers.mainThread());
    }

    // fallback on error when getting data from network
    private Observable fallbackUnit(CourseUnit unit, Integer cachedUnitId, Throwable exception) {

        // fall back to cached unit only if it's `cached`
        if (unit.isCached()) {
            // The unit is re-read from the database. If that row is gone, fallbackOrError passes
            // on the original network error and does not emit null.
            return this.localSource
                    .getUnitById(cachedUnitId)
                    .flatMap((CourseUnit cached) -> fallbackOrError(exception, cached));
        }

        // Units flagged only as updating or pending sync have no fallback, and the network error
        // reaches the subscriber.
        return Observable.error(exception);
    }

    // fallback on error when getting data from cache
    private static Observable fallbackOrError(Throwable exception, CourseUnit cached) {
        if (cached == null) {
            return Observable.error(exception);
        }

        return Observable.just(cached);
    }

    // marks the stored Unit as changed before reading it back
    private Observable storePendingUnit(Integer unitId, CourseUnit stored, CourseUnit downloaded) {

        // A unit that is not available is emitted as it is, with no transaction and no re-read.
        if (!downloaded.isAvailable()) {
            return Observable.just(downloaded);
        }

        return this.localSource
                .executeTransaction((Realm realm) -> markUnitPending(unitId, stored, realm))
                .flatMap(saved -> this.getUnitFromDb(unitId, saved));
    }

    /**
     * Changes the row found by the id query, not the object passed in. The passed unit is only
     * checked for null.
     */
    private static void markUnitPending(Integer unitId, CourseUnit cached, Realm realm) {
        CourseUnit storedUnit = realm.where(CourseUnit.class).equalTo("id", unitId).findFirst();

        if (cached != null) {
            storedUnit.markLocalChanges();
        }
    }

    private Observable getUnitFromDb(Integer unitId, Boolean saved) {
        return this.localSource.getUnitById(unitId);
    }

    public Observable<CourseUnit> updateUnit(Integer courseId, Integer unitId) {

        Observable<CourseUnit> request = this.remoteSource
                // 1. Send UpdateUnit request
                .loadEnrollment(courseId, unitId)
                // 2. Clear local flags
                .observeOn(Schedulers.computation())
                .map(LmsDataManager::clearLocalFlags)
                // 3. Return on Main thread
                .observeOn(AndroidSchedulers.mainThread());

        // 4. Handle complicated case of Updates requiring reset
        return request.flatMap(unit -> this.resolveUpdate(courseId, request, unit))
            // 5. Save to DB
            .flatMap((CourseUnit clean) -> this.saveUnit(clean))
            // 6. Fetch Cached version on Main thread
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap((Boolean saved) -> this.getUnitFromCache(unitId, saved));
    }

    // returns cleaned unit
    private static CourseUnit clearLocalFlags(CourseUnit unit) {
        unit.clearLocalChanges();
        return unit;
    }

    // reset Progress and try Update again, triggering new request after the first
    private Observable<CourseUnit> resolveUpdate(Integer courseId, Observable updateRequest, CourseUnit unit) {

        // if the Unit is pending reset
        // reset Progress and try Update again, triggering new request after the first
        if (unit.isPendingSync()) {
            // passThrough discards what resetProgress emits and resubscribes to the original
            // update request once for each reset emission.
            return this.remoteSource
                    .resetProgress(courseId)
                    .flatMap(reset -> passThrough(updateRequest, reset));
        }

        // otherwise just return successfully updated Unit
        return Observable.just(unit);
    }

    private Observable<Boolean> saveUnit(CourseUnit clean) {
        return this.localSource.executeTransaction((Realm realm) -> {
            writeUnit(clean, realm);
        });
    }

    /**
     * Every unit saved by updateUnit gets its local-change mark here, after clearLocalFlags reset
     * it, just before the insert.
     */
    private static void writeUnit(CourseUnit clean, Realm realm) {
        clean.markLocalChanges();
        realm.insertOrUpdate(clean);
    }

    private Observable getUnitFromCache(Integer unitId, Boolean saved) {
        return this.localSource.getUnitById(unitId);
    }

    /**
     * Validation runs on the calling thread before the Observable is built; UnitProgressValidator
     * decides what happens to invalid input. On success the server results are applied to the
     * stored units and returned. A network error switches to submitUnitsLocally. Any other error
     * is logged and becomes an empty map, so the subscriber sees no error.
     */
    public Observable<Map<String,TestResult>> submitUnits(final ArrayList<UnitProgress> units) {

        // do validation
        UnitProgressValidator validator = new UnitProgressValidator();
        validator.validate(units);

        return this.remoteSource
                .loadDomains(units)
                .map((Map<String, TestResult> results) -> mergeResults(units, results))
                .onErrorResumeNext(
                        new Func1<Throwable, Observable<? extends Map<String, TestResult>>>() {
                            // Inside this anonymous Func1, this.handleSubmitError names the
                            // anonymous object's own method. submitUnitsLocally and units resolve
                            // to the enclosing manager and the captured argument.
                            @Override
                            public Observable<? extends Map<String, TestResult>> call(Throwable exception) {
                                return this.handleSubmitError(exception);
                            }

                            public Observable<? extends Map<String, TestResult>> handleSubmitError(Throwable exception) {
                                if (NetworkErrors.isNetworkError(exception)) {
                                    return submitUnitsLocally(units);
                                }

                                Logger.error(exception, "ERROR PARSING SUBMIT UNITS RESPONSE");

                                return Observable.just(new HashMap());
                            }
                        });
    }

    /**
     * Applies the results to local rows for their side effect and returns the same map, so map can
     * use it.
     */
    private Map<String, TestResult> mergeResults(ArrayList units, Map results) {
        this.applyResults(units, results);
        return results;
    }

    /**
     * Applies the progress to stored units in one transaction, then updates course progress for
     * the affected ids, then stores the progress records. The map of per-unit results is emitted
     * last. Errors from any step pass through unchanged.
     */
    protected Observable<Map<String,TestResult>> submitUnitsLocally(Collection<UnitProgress> progress) {

        this.localSource.getRealm();

        // The ids feed the IN clause that selects the stored units to update.
        ArrayList<Integer> unitIds = new ArrayList<>();
        for (UnitProgress item : progress) {
            unitIds.add(item.getUnitId());
        }
        // Both collections are filled inside the transaction lambda and read by later steps. This
        // works only because those steps run after executeTransaction emits.
        Map<String,TestResult> results = new HashMap<>();
        ArrayList<Integer> resultIds = new ArrayList<>();

        return this.localSource
                .executeTransaction((Realm realm) -> collectUnitResults(unitIds, progress, resultIds, results, realm))
                .flatMap(success -> this.updateCourseProgress(resultIds, success))
                .flatMap(fetched -> this.saveUnitProgress(progress, fetched))
                .map((Object synced) -> returnMap(results, synced));
    }

    /**
     * Each stored unit whose id appears in the progress is paired with the first progress item
     * carrying that id; later duplicates are ignored. Example: progress for units 5 and 9 where
     * only 5 is stored gives resultIds [5] and results {"5": ...}. Unit 9 gets no entry at all.
     */
    private void collectUnitResults(ArrayList<Integer> unitIds, Collection<UnitProgress> progress, ArrayList<Integer> ids, Map<String, TestResult> results, Realm realm) {
        RealmQuery<CourseUnit> query = realm.where(CourseUnit.class);
        localSource.addInClause(query, "id", unitIds);
        RealmResults<CourseUnit> units = query.findAll();

        for (CourseUnit unit : units) {

            Integer id = unit.getId();

            UnitProgress found = null;
            for (UnitProgress item : progress) {
                if (item.getUnitId().equals(id)) {
                    found = item;
                    break;
                }
            }

            if (found != null) {
                TestResult result = this.applyUnitProgress(unit, found, realm);
                ids.add(id);
                // String keys match the unitId.toString() lookups that applyResults uses on server
                // results.
                results.put(Integer.toString(id), result);
            }
        }
    }

    private Observable<Boolean> updateCourseProgress(ArrayList<Integer> ids, Boolean success) {
        return this.localSource.updateCourseProgress(ids);
    }

    /**
     * This method and updateCourseProgress take their chained flag only to fit flatMap; the flag
     * is unused.
     */
    private Observable saveUnitProgress(Collection<UnitProgress> progress, Boolean resetSuccess) {
        return this.localSource.saveUnitProgress(progress);
    }

    /**
     * Non-test units always take the submitted status. A test unit, which is type 6, takes it only
     * when its completion rule passes and the change does not downgrade a completed unit. Example:
     * for a stored "completed" and a proposed "failed", isStatusChanged gives false || !true,
     * which is false, so the status is kept.
     */
    private boolean shouldApplyProgress(CourseUnit unit, UnitProgress progress) {

        String proposed = progress.getStatus();

        // The order of the && matters: isStatusChanged reads unit.getStatus() without a null check,
        // and isCompletedUnit has already returned false when the state is null.
        return this.isNotTestUnit(unit) || (this.isCompletedUnit(unit) && this.isStatusChanged(proposed, unit));
    }

    private boolean isNotTestUnit(CourseUnit unit) {
        return unit.getType() != 6;
    }

    private boolean isCompletedUnit(CourseUnit unit) {
        if (unit.getCompletionRule() != null && unit.getStatus() != null) {
            // The rule is given whether the stored status is "completed", and its verdict decides.
            return unit.getCompletionRule().evaluate(unit.getStatus().equals("completed"));
        }

        return false;
    }

    private boolean isStatusChanged(String proposed, CourseUnit unit) {
        return proposed.equals("completed") || !unit.getStatus().equals("completed");
    }

    /**
     * Precondition: realm must be in a write transaction, because the unit is modified and
     * copyToRealm is called. collectUnitResults calls this inside executeTransaction. The applied
     * status is binary: "completed" stays "completed", and any other submitted value, such as
     * "not_attempted", becomes "failed". Test units count an attempt whether or not the status was
     * applied. The returned TestResult always reports success.
     */
    protected TestResult applyUnitProgress(CourseUnit unit, UnitProgress progress, Realm realm) {

        boolean shouldApply = this.shouldApplyProgress(unit, progress);

        if (shouldApply) {
            String status = progress.getStatus();

            if (status.equals("completed")) {
                unit.setStatus("completed");
            } else {
                unit.setStatus("failed");
            }
        }

        if (unit.getType() == 6) {
            unit.setAttempts(unit.getAttempts() + 1);
        }

        // Type 13 units whose submitted and stored course references both carry an account take
        // their status from the submitted account. This overrides any status set above.
        if (unit.getType() == 13 && progress.getCourseReference() != null && progress.getCourseReference().getAccount() != null
                && unit.getCourseReference().getAccount() != null) {

            if (progress.getCourseReference().getAccount() != null) {
                // copyToRealm stores a new managed copy of the submitted account and links it to
                // the stored account.
                Account copiedAccount = realm.copyToRealm(progress.getCourseReference().getAccount());
                unit.getCourseReference().getAccount().setLinkedAccount(copiedAccount);
            }

            Account submitted = progress.getCourseReference().getAccount();

            String newState;
            // Comparisons ignore case. For example, "Passed" maps to completed, "Browsed" to
            // not_attempted, and anything unrecognised, such as "incomplete", to failed.
            if (submitted.getStatus().equalsIgnoreCase("not attempted") || submitted.getStatus().equalsIgnoreCase("browsed")) {
                newState = "not_attempted";
            } else if (submitted.getStatus().equalsIgnoreCase("complete") || submitted.getStatus().equalsIgnoreCase("passed")) {
                newState = "completed";
            } else {
                newState = "failed";
            }
            unit.setStatus(newState);

            // Scores are copied only when present, so a null in the submission leaves the stored
            // score unchanged.
            if (submitted.getRawScore() != null) {
                unit.getCourseReference().getAccount().setRawScore(submitted.getRawScore());
            }
            if (submitted.getMaxScore() != null) {
                unit.getCourseReference().getAccount().setMaxScore(submitted.getMaxScore());
            }
            // Concatenating with "" turns a null session id into the string "null".
            unit.getCourseReference().getAccount().setSessionId(submitted.getSessionId() + "");
        }

        // Message and timestamp follow the same gate as the status at the top, not the type 13
        // branch.
        if (shouldApply) {
            unit.setMessage(progress.getMessage());
            unit.setTimestamp(progress.getTimestamp());
        }

        TestResult result = new TestResult();
        result.setSuccess(true);
        result.setCompletionStatus(this.resolveStatus(progress, unit));
        result.setMessage("");
        result.setMessage(progress.getMessage());

        return result;
    }

    /**
     * The submitted status wins when it is exactly "completed" or "failed"; otherwise the unit's
     * current status is returned, as left by applyUnitProgress. Example: a non-test unit submitted
     * as "not_attempted" was just set to "failed", so the result reports "failed". The
     * literal-first equals accepts a null status.
     */
    private String resolveStatus(UnitProgress progress, CourseUnit fallback) {
        String status = progress.getStatus();

        if ("completed".equals(status)) {
            return "completed";
        }

        if ("failed".equals(status)) {
            return "failed";
        }

        return fallback.getStatus();
    }

    /**
     * The flag is raised when this method is called, not when the result is subscribed, and only
     * the stream's own steps lower it. The returned Observable must be subscribed for later calls
     * without retry to go ahead. cache() lets all subscribers share one run, so subscribing twice
     * does not submit twice.
     */
    public Observable<UnitUpdateResult> submitUnitUpdates(int batchSize, boolean retry) {
        final UnitUpdateResult result = new UnitUpdateResult();
        result.setSuccess(false);

        // With retry set, the guard is skipped and a new run starts even if another is still
        // active.
        if (unitUpdateInProgress && !retry) {
            result.setStatus(UnitUpdateResult.UnitUpdateStatus.UPDATE_ACTION_ALREADY_IN_PROGRESS);
            return Observable.just(result);
        }

        unitUpdateInProgress = true;

        return this.localSource
                .getNotifications()
                .flatMap(notifications -> this.submitUnitBatch(result, batchSize, notifications))
                .cache();
    }

    /**
     * Sends at most batchSize of the queued progress rows, starting from the first. A non-positive
     * batchSize means all of them. The shared result object is filled in by whichever branch ends
     * the run.
     */
    private Observable<UnitUpdateResult> submitUnitBatch(UnitUpdateResult result, int batchSize, RealmResults<UnitProgress> updates) {
        if (updates == null || updates.size() == 0) {
            unitUpdateInProgress = false;
            result.setSuccess(true);
            result.setStatus(UnitUpdateResult.UnitUpdateStatus.NO_PENDING_UPDATES);
            return Observable.just(result);
        }

        final int upstreamSize = updates.size();

        // take the elements we want
        final int count = batchSize > 0 ? batchSize : upstreamSize;

        // Example: with 25 queued rows, a batchSize of 10 sends 10 and reports 15 still pending. A
        // batchSize of 0 sends all 25, and a batchSize of 40 also sends 25 via min.
        final int batch = Math.min(count, upstreamSize);

        List<UnitProgress> toSubmit = updates.subList(0, batch);

        // The server receives units, but toSubmit, the rows read from the database, is what gets
        // deleted after success.
        final List<UnitProgress> units = this.localSource.getRealm().copyFromRealm(toSubmit);

        // Any error from the request, from applying results or from the delete lands in
        // onErrorReturn. The run then reports the whole queue as still pending and
        // CANNOT_SUBMIT_TO_SERVER, and the flag is lowered.
        return this.remoteSource
                .loadDomains(units)
                .map((Map<String, TestResult> results) -> applyAndReturn(units, results))
                .flatMap(submitResult -> this.finishUnitBatch(result, upstreamSize, batch, toSubmit, submitResult))
                .map(saved -> this.resetUnitUpdateFlag(result, saved))
                .onErrorReturn(new Func1<Throwable, UnitUpdateResult>() {
                    // unitUpdateInProgress here is the enclosing manager's field. The anonymous
                    // class has none of its own.
                    @Override
                    public UnitUpdateResult call(Throwable exception) {
                        return this.handleBatchError(exception);
                    }

                    public UnitUpdateResult handleBatchError(Throwable exception) {
                        unitUpdateInProgress = false;

                        result.setPendingCount(upstreamSize);
                        result.setStatus(UnitUpdateResult.UnitUpdateStatus.CANNOT_SUBMIT_TO_SERVER);
                        result.setError(exception);
                        return result;
                    }
                });
    }

    private Map applyAndReturn(List units, Map results) {
        this.applyResults(units, results);
        return results;
    }

    /**
     * The counts and results are recorded before the delete is attempted. Only the rows in
     * toSubmit are deleted, so rows queued later are left for the next batch.
     */
    private Observable finishUnitBatch(UnitUpdateResult result, int upstreamSize, int batchSize, List<UnitProgress> toSubmit, Map results) {
        result.setSuccess(true);
        result.setPendingCount(upstreamSize - batchSize);
        result.setResults(results);

        return this.localSource.deleteUnitProgressByIds(toSubmit);
    }

    /**
     * The delete's emitted value is ignored; this step lowers the flag on success.
     */
    private UnitUpdateResult resetUnitUpdateFlag(UnitUpdateResult result, Object saved) {
        unitUpdateInProgress = false;
        return result;
    }

    /**
     * A null status returns null, not an Observable, so callers must check before subscribing. If
     * no stored unit has the id, the transaction changes nothing.
     */
    public Observable<Boolean> setUnitStatus(UnitProgress progress) {
        String status = progress.getStatus();
        if (status == null) {
            return null;
        }

        Integer unitId = progress.getUnitId();
        return this.localSource.executeTransaction((Realm realm) -> updateUnitStatus(unitId, status, realm));
    }

    private static void updateUnitStatus(Integer unitId, String status, Realm realm) {
        CourseUnit storedUnit = realm.where(CourseUnit.class).equalTo("id", unitId).findFirst();

        if (storedUnit == null) {
            return;
        }

        storedUnit.setStatus(status);
    }

    public long getLastSyncTime() {
        return this.localSource.countEvents();
    }


    /**
     * For each submitted item with a matching server entry, keyed by the id as a string, the local
     * message replaces the server's message in that TestResult. The score is then stored with it.
     * Example: unit 42 with message "m" and results {"42": r} sets r's message to "m" and calls
     * updateCourseUnit(42, "m", r's score). The mutated results are the ones returned to the
     * caller.
     */
    protected void applyResults(List<UnitProgress> progress, Map<String, TestResult> results) {

        for (UnitProgress unitProgress : progress) {
            Integer unitId = unitProgress.getUnitId();
            TestResult result = results.get(unitId.toString());

            if (result == null) {
                // server did not respond with result
                continue;
            }

            result.setMessage(unitProgress.getMessage());

            this.applyScore(unitId, result);
        }
    }

    /**
     * A null message means nothing is stored, so the score is dropped as well.
     */
    protected void applyScore(Integer unitId, TestResult result) {

        String message = result.getMessage();

        // nothing to store without a message
        if (message == null) {
            return;
        }

        float score = result.getScore();
        this.localSource.updateCourseUnit(unitId, message, score);
    }

    public RealmDatabase getLocalSource() {
        return localSource;
    }

    /**
     * A null unit id or flag emits a single null without touching the database. Errors from
     * adjustCourseProgress are logged and turned into null, so the unit is read only when the
     * adjustment emits TRUE. Errors from getUnitById still reach the subscriber.
     */
    public Observable<CourseUnit> getUnitWithRetry(Integer courseId, Integer unitId, Boolean isUpdatable) {

        if (unitId == null || isUpdatable == null) {
            return Observable.just(null);
        }

        return this.localSource
                .adjustCourseProgress(courseId, isUpdatable)
                .onErrorResumeNext((Throwable error) -> emptyOnError(error))
                .flatMap((Boolean refreshed) -> this.getUnitIfRequested(unitId, refreshed));
    }

    /**
     * Logs only the message at debug level and emits a null Boolean, which getUnitIfRequested
     * treats like false.
     */
    private static Observable<Boolean> emptyOnError(Throwable error) {
        Logger.debug("ILT -> " + error.getMessage());
        return Observable.just(null);
    }

    private Observable getUnitIfRequested(Integer unitId, Boolean response) {
        if (!Boolean.TRUE.equals(response)) {
            return Observable.just(null);
        }

        return this.localSource.getUnitById(unitId);
    }


    /**
     * This method and the next two map the remote response through a static mapper; nothing is
     * cached.
     */
    public Observable<List<UserCourse>> getUserCourses() {
        return this.remoteSource
                .loadNotifications()
                .map(UserCourseMapper::map);
    }

    public Observable<List<SearchResult>> searchCourses(Integer categoryId, String keyword, Integer page) {
        return this.remoteSource
                .searchCourses(categoryId, keyword, page)
                .map(SearchResultMapper::map);
    }

    public Observable<List<UserEvent>> getUserEvents(Integer userId) {
        return this.remoteSource
                .loadUserInfo(userId)
                .map(UserEventMapper::map);
    }

    /**
     * On success the returned updates set each course's last viewed unit locally. A network error
     * instead applies the requests locally and saves them through saveLastViewed. Any other error
     * is logged and emits an empty list.
     */
    public Observable<List<LastViewedUnitUpdate>> submitLastViewedUnits(final List<LastViewedUnit> requests) {
        return this.remoteSource
                .loadByIds(requests)
                .map((List<LastViewedUnitUpdate> submitted) -> this.applyLastViewed(submitted))
                .onErrorResumeNext((Throwable exception) -> this.recoverLastViewed(requests, exception));
    }

    private List applyLastViewed(List<LastViewedUnitUpdate> last) {
        this.applyLastViewedUpdates(last);
        return last;
    }

    private Observable recoverLastViewed(List<LastViewedUnit> last, Throwable exception) {
        if (NetworkErrors.isNetworkError(exception)) {
            return this.saveLastViewed(last);
        }

        Logger.error(exception, "Error when trying to submit last viewed units");
        return Observable.just(new ArrayList());
    }

    /**
     * Updates without a course id are skipped; the unit id is passed on as received.
     */
    private void applyLastViewedUpdates(List<LastViewedUnitUpdate> last) {
        for (LastViewedUnitUpdate lastViewed : last) {

            if (lastViewed.getCourseId() != null) {
                this.localSource.updateLastViewedUnit(lastViewed.getCourseId(), lastViewed.getUnitId());
            }
        }
    }

    /**
     * The updates list is filled inside the transaction and emitted after the requests are saved.
     * Every request is saved, including those that produced no update.
     */
    private Observable<List<LastViewedUnitUpdate>> saveLastViewed(List<LastViewedUnit> last) {
        ArrayList<LastViewedUnitUpdate> updates = new ArrayList<>();

        return this.localSource
                .executeTransaction((Realm realm) -> collectLastViewed(last, updates, realm))
                .flatMap(saved -> this.saveLastViewedUnits(last, saved))
                .map((Boolean loaded) -> returnList(updates, loaded));
    }

    /**
     * A request produces an update only when its course is stored with units and the requested
     * unit is among them and not locked. Example: for a request (course 7, unit 3) where course 7
     * holds units 1 and 3 and unit 3 is unlocked, lastViewedUnitId becomes 3 and (7, 3, true) is
     * recorded.
     */
    private static void collectLastViewed(List<LastViewedUnit> last, ArrayList<LastViewedUnitUpdate> updates, Realm realm) {
        for (LastViewedUnit viewed : last) {
            if (viewed.getCourseId() == null) {
                // Course Id not set
                continue;
            }

            final int courseId = viewed.getCourseId();

            Course localCourse = realm
                    .where(Course.class)
                    .equalTo("id", courseId)
                    .findFirst();

            if (localCourse == null) {
                // Course not stored
                continue;
            }

            if (localCourse.getUnits() == null || localCourse.getUnits().size() == 0) {
                // no units related to Course
                continue;
            }

            for (CourseUnit unit : localCourse.getUnits()) {

                // Comparing with intValue() makes this a numeric comparison, not Integer reference
                // equality.
                if (unit.getId() == viewed.getUnitId().intValue()) {

                    // skip over locked
                    if (unit.isLocked()) {
                        // A locked unit ends the search with no change to the course and no update
                        // recorded.
                        break;
                    }

                    // set Unit last viewed and mark successful
                    localCourse.setLastViewedUnitId(viewed.getUnitId());
                    updates.add(new LastViewedUnitUpdate(courseId, viewed.getUnitId(), true));
                    break;
                }
            }
        }
    }

    private Observable<Boolean> saveLastViewedUnits(List<LastViewedUnit> last, Boolean updated) {
        return this.localSource.saveLastViewedUnits(last);
    }

    /**
     * Same protocol as submitUnitUpdates, using courseUpdateInProgress and the queued
     * LastViewedUnit rows from getPrerequisites. The flag is raised on call, retry bypasses the
     * guard, and cache() shares one run between subscribers.
     */
    public Observable<CourseUpdateResult> submitCourseUpdates(int batchSize, boolean retry) {
        final CourseUpdateResult result = new CourseUpdateResult();
        result.setSuccess(false);

        if (courseUpdateInProgress && !retry) {
            result.setStatus(CourseUpdateResult.CourseUpdateStatus.UPDATE_ACTION_ALREADY_IN_PROGRESS);
            return Observable.just(result);
        }

        courseUpdateInProgress = true;

        return this.localSource
                .getPrerequisites()
                .flatMap(dbResult -> submitCourseBatch(result, batchSize, dbResult))
                .cache();
    }

    /**
     * Same batch sizing as submitUnitBatch. The server gets detached copies, while the live rows
     * in toSubmit are what finishCourseBatch deletes.
     */
    private Observable<CourseUpdateResult> submitCourseBatch(CourseUpdateResult result, int batchSize, RealmResults<LastViewedUnit> updates) {
        if (updates == null || updates.size() == 0) {
            courseUpdateInProgress = false;
            result.setSuccess(true);
            result.setStatus(CourseUpdateResult.CourseUpdateStatus.NO_PENDING_UPDATES);
            return Observable.just(result);
        }

        final int upstreamSize = updates.size();

        // take the elements we want
        final int count = batchSize > 0 ? batchSize : upstreamSize;

        final int batch = Math.min(count, upstreamSize);

        List<LastViewedUnit> toSubmit = updates.subList(0, batch);

        final List<LastViewedUnit> units = this.localSource.getRealm().copyFromRealm(toSubmit);

        return this.remoteSource
                .loadByIds(units)
                .map((List<LastViewedUnitUpdate> submitResult) -> applyCourseList(submitResult))
                .flatMap((List<LastViewedUnitUpdate> submitResult) -> this.finishCourseBatch(result, upstreamSize, batch, toSubmit, submitResult))
                .map(saved -> this.resetCourseUpdateFlag(result, saved))
                .onErrorReturn((Throwable exception) -> this.courseBatchError(result, upstreamSize, exception));
    }

    private List<LastViewedUnitUpdate> applyCourseList(List<LastViewedUnitUpdate> last) {
        this.applyLastViewedUpdates(last);
        return last;
    }

    /**
     * The counts and results are recorded before the delete. Only the submitted rows are removed.
     */
    private Observable<Boolean> finishCourseBatch(CourseUpdateResult result, int upstreamSize, int batchSize, List<LastViewedUnit> toSubmit, List<LastViewedUnitUpdate> updates) {
        result.setSuccess(true);
        result.setPendingCount(upstreamSize - batchSize);
        result.setResults(updates);

        return this.localSource.deleteLastViewedUnits(toSubmit);
    }

    private CourseUpdateResult resetCourseUpdateFlag(CourseUpdateResult result, Boolean stored) {
        courseUpdateInProgress = false;
        return result;
    }

    /**
     * Reached on any error in the batch chain. The full queue is reported as still pending, and
     * the flag is lowered so the next call can run.
     */
    private CourseUpdateResult courseBatchError(CourseUpdateResult result, int upstreamSize, Throwable exception) {
        courseUpdateInProgress = false;

        result.setPendingCount(upstreamSize);
        result.setStatus(CourseUpdateResult.CourseUpdateStatus.CANNOT_SUBMIT_TO_SERVER);
        result.setError(exception);

        return result;
    }

    public Observable<List<Tag>> getUnitTopics() {
        return this.remoteSource.loadAllTags();
    }

    public Observable<List<Category>> getCourseGroups() {
        return this.remoteSource.loadAllCategories();
    }

    // The recipient groups of the message screens.
    public Observable<List<Group>> loadGroups() {
        return this.remoteSource.loadGroups();
    }

    // The sign-in screens' session: the REST client, with the domain loadDomainInfo loaded.
    public CourseStore getSession() {
        return this.remoteSource.getSession();
    }

    public Observable<DomainResponse> loadDomainInfo(String domain) {
        return this.remoteSource.loadDomainInfo(domain);
    }

    public void setSessionId(String sessionId) {
        getSession().setSessionId(sessionId);
    }

    /**
     * The live results are first copied into an ArrayList, then detached by returnRecent, so
     * callers get plain objects.
     */
    public Observable<List<RecentSearch>> getRecentSearches(RecentSearch.SearchContext scope) {
        return this.localSource
                .getRecentSearches(scope)
                .map(ArrayList::new)
                .map((ArrayList<RecentSearch> recent) -> returnRecent(recent));
    }

    /**
     * The try-with-resources closes the default instance it opened. copyFromRealm returns
     * unmanaged objects, so the returned list stays usable after the close.
     */
    private static List<RecentSearch> returnRecent(ArrayList<RecentSearch> recent) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(recent);
        }
    }

    public Observable<Boolean> clearRecentSearches(RecentSearch.SearchContext scope) {
        return this.localSource.clearRecentSearches(scope);
    }

    public Observable<Boolean> saveRecentSearches(RecentSearch.SearchContext scope, List<String> searches) {
        return this.localSource.removeRecentSearchQueries(scope, searches);
    }

    public Observable<Boolean> saveRecentSearch(RecentSearch search) {
        return this.localSource.saveRecentSearch(search);
    }

    public Observable<Boolean> trimRecentSearches(RecentSearch.SearchContext scope, int size) {
        return this.localSource.trimRecentSearches(scope, size);
    }


    /**
     * These three adapters drop the upstream value and return something captured earlier: the
     * filled map, the filled list, or the original request Observable, which flatMap then
     * subscribes to again.
     */
    private static Map<String, TestResult> returnMap(Map<String, TestResult> results, Object submitted) { return results; }

    private static List<LastViewedUnitUpdate> returnList(ArrayList<LastViewedUnitUpdate> updates, Boolean saved) { return updates; }

    private static Observable passThrough(Observable original, Boolean success) { return original; }
}

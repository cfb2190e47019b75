package com.ixnolor.android.data.database;

import android.content.Context;

import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseProgress;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.data.model.db.LastViewedUnit;
import com.ixnolor.android.data.model.db.RecentSearch;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.data.model.entity.UnitProgress;

import com.ixnolor.android.util.log.Logger;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Emitter;
import rx.Observable;

/**
 * Holds one Realm instance per RealmDatabase, opened on first use by getRealm and reused by every
 * query and transaction below.
 */
public class RealmDatabase {

    private Realm realm = null;


    public RealmDatabase(Context context) {
        super();
        Realm.init(context);

        // Keep 22 in step with the highest `oldVersion < 22` block in RealmMigrations, which is
        // passed in the same builder chain.
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .schemaVersion(22L)
                .migration(new RealmMigrations())
                .build();
        Realm.setDefaultConfiguration(realmConfig);
    }

    public Realm getRealm() {
            if (realm == null) {
                try {
                    realm = Realm.getDefaultInstance();
                } catch (Exception e) {
                    // Only these two exact classes are matched, because getClass() is compared
                    // rather than instanceof. Subclasses and all other exceptions are dropped
                    // without logging, and the retry below runs in every case.
                    if (e.getClass() == IllegalArgumentException.class || e.getClass() == RealmMigrationNeededException.class) {
                        Logger.error(e, "Error on Realm init:");
                        Realm.deleteRealm(Realm.getDefaultConfiguration());
                    }
                }

                // There is a single retry. If it throws too, the exception reaches the caller and
                // realm stays null, so the next call starts over.
                if (realm == null) {
                    realm = Realm.getDefaultInstance();
                }
            }

            return realm;
    }

    // retrieves Course
    public Observable<RealmResults<Course>> getCourses() {
        return getRealm()
                .where(Course.class)
                .findAllAsync()
                .asObservable()
                .filter(this::isValidResults)
                .first();
    }

    // executes transaction to store any data with UI feedback
    public Observable<Boolean> executeTransaction(Realm.Transaction transaction) {
        // Emits true and completes from the transaction's success callback. Errors are logged by
        // reportTransactionError and handed to the subscriber.
        return Observable.create((emitter) -> executeTransactionAsync(transaction, emitter), Emitter.BackpressureMode.BUFFER);
    }

    private void executeTransactionAsync(Realm.Transaction transaction, Emitter emitter) {
        try {
            Realm realmInstance = getRealm();
            // Exceptions thrown while starting the transaction are logged in the catch below and
            // handed to the emitter too.
            realmInstance.executeTransactionAsync(transaction, () -> emitSuccess(emitter), error -> reportTransactionError(error, emitter));
        } catch (Exception e) {
            Logger.error(e, "Error executing async Realm transaction (2).");
            emitter.onError(e);
        }
    }

    private static void emitSuccess(Emitter emitter) {
        emitter.onNext(true);
        emitter.onCompleted();
    }

    private static void reportTransactionError(Throwable error, Emitter emitter) {
        Logger.error(error, "Error executing async Realm transaction.");
        emitter.onError(error);
    }

    // executes transaction to store data with UI feedback, does not close realm in RX chain
    public void executeTransactionWithCallbacks(Realm.Transaction transaction,
                                                Realm.Transaction.OnSuccess onSuccess,
                                                Realm.Transaction.OnError onError) {
        // onSuccess and onError may be null, as executeTransactionFireAndForget passes them. They
        // are handed through unchanged.
        try {
            Realm realmInstance = getRealm();
            realmInstance.executeTransactionAsync(transaction, onSuccess, onError);
        } catch (Exception e) {
            Logger.error(e, "Error executing Realm async transaction.");
        }
    }

    // executes transaction to store data without UI feedback
    public void executeTransactionFireAndForget(Realm.Transaction transaction) {
        executeTransactionWithCallbacks(transaction, null, null);
    }

    // saves Courses to Realm
    public Observable saveCourses(List<Course> courses) {
        // A null list starts no transaction and leaves the stored courses untouched.
        if (courses == null) return Observable.just(true);
        return executeTransaction((realm) -> syncCourses(courses, realm));
    }

    /**
     * Inserts only the remote courses whose id is not yet stored. A course that already exists
     * keeps its stored data, and every stored course absent from the remote list is deleted.
     */
    private static void syncCourses(List courses, Realm realm) {
        // retrieve currently persisted entries
        RealmResults<Course> realmCourses = realm
                .where(Course.class)
                .findAll();

        // store fetched entries that do not exist locally
        ArrayList<Course> entriesToInsert = new ArrayList();

        // we need to keep list of realmCourses to test against recently downloaded remoteCourses,
        // in order to identify whether we need to remove some of them from the device
        ArrayList<Course> coursesToDelete = new ArrayList(realmCourses);

        // coursesToDelete starts as a copy of every stored course. Each match is removed from the
        // copy, so whatever remains at the end is stale.
        for (Course remoteCourse : (List<Course>) courses) {
            boolean course_exists = false;

            for (Course col : coursesToDelete) {
                if (col.getId() == remoteCourse.getId()) {
                    // Removing during the for-each is only possible because the loop breaks right
                    // after, before the iterator advances again.
                    coursesToDelete.remove(col);
                    course_exists = true;
                    break;
                }
            }

            // if this course does not exist, add it to the list to be stored
            if (!course_exists) entriesToInsert.add(remoteCourse);
        }

        // insert all new courses to the device
        realm.insertOrUpdate(entriesToInsert);

        // delete all stale courses still available on the device
        for (Course daCourse : coursesToDelete) {
            // Each stale course is deleted separately. One failure is logged and the rest are
            // still deleted.
            try {
                daCourse.deleteFromRealm();
            } catch (Exception e) {
                Logger.error(e, "Could not delete stale Course from database.");
            }
        }
    }

    // fetches all sessions
    public Observable<RealmResults<Grade>> getSessions() {
        return getRealm()
                .where(Grade.class)
                .findAllAsync()
                .asObservable()
                .filter(this::isValidResults)
                .first();
    }

    // saves Session instance
    public Observable saveSession(Grade s) {
        // A null session starts no transaction.
        if (s == null) return Observable.just(null);
        return executeTransaction((realm) -> insertSession(s, realm));
    }

    private static void insertSession(Grade s, Realm realm) {
        realm.insertOrUpdate(s);
    }

    // fetches single course
    public Observable<Course> getCourseById(Integer id) {
        return getRealm()
                .where(Course.class)
                .equalTo("id", id)
                .findFirstAsync()
                .<Course>asObservable()
                .filter(this::isValidObject)
                .first();
    }

    // finds courses by unit id
    public RealmResults<Course> findCoursesByIds(Realm realm, List<Integer> ids) {
        // The ids are matched against units.id, so a course is returned when any of its units has
        // one of the given ids.
        RealmQuery query = realm.where(Course.class);

        addInClause(query, "units.id", ids);

        return query.findAll();
    }

    /**
     * Adds one condition per id, with query.or() placed between consecutive conditions. An empty or
     * single-element list adds no such call, and an empty list adds a condition nothing meets.
     */
    public <T extends RealmModel> void addInClause(RealmQuery<T> query, String fieldName, List<Integer> ids) {
        if (ids.isEmpty()) query.equalTo(fieldName, 0).notEqualTo(fieldName, 0);
        boolean and = false;
        for (Integer id: ids) {
            if(and) query.or();
            query.equalTo(fieldName, id);
            and = true;
        }
    }

    // fetches single unit
    public Observable<CourseUnit> getUnitById(Integer id) {
        return getRealm()
                .where(CourseUnit.class)
                .equalTo("id", id)
                .findFirstAsync()
                .<CourseUnit>asObservable()
                .filter(this::isValidObject)
                .first();
    }

    // clears realm database
    public Observable clearDatabase() {
        return executeTransaction((realm) -> clearRealm(realm));
    }

    private static void clearRealm(Realm realm) {
        realm.deleteAll();
    }

    // clears the database while keeping the Session instances and the UnitProgress notifications
    public Observable<Boolean> refreshCacheAsync() {
        return executeTransaction((realm) -> refreshCache(realm));
    }

    /**
     * Both copies must be taken before the clear below, because the queried results refer to rows
     * that the clear removes. The copies are then inserted again in the same transaction.
     */
    private static void refreshCache(Realm realm) {
        // retrieve all currently persisted entries
        RealmResults<Grade> sessions = realm
                .where(Grade.class)
                .findAll();
        // copy the sessions so they survive the clear
        List<Grade> cachedSessions = realm.copyFromRealm(sessions, 100);

        // retrieve all currently persisted entries
        RealmResults<UnitProgress> notifications = realm
                .where(UnitProgress.class)
                .findAll();
        // copy the unit progress notifications so they survive the clear
        List<UnitProgress> cachedNotifications = realm.copyFromRealm(notifications, 100);

        // clear the previous cache
        realm.deleteAll();

        // re-insert the Session instances
        realm.insert(cachedSessions);
        // re-insert the UnitProgress notifications
        realm.insert(cachedNotifications);
    }

    // updates the stored Unit with the given id
    public void updateCourseUnit(Integer id, String title, Float score) {
        executeTransactionFireAndForget((realm) -> writeCourseUnit(id, title, score, realm));
    }

    /**
     * The title is always written, even when null. Completion is left unchanged when score
     * is null.
     */
    private static void writeCourseUnit(Integer id, String title, Float score, Realm realm) {
        CourseUnit unitFound = realm
                .where(CourseUnit.class)
                .equalTo("id", id)
                .findFirst();

        unitFound.setTitle(title);

        if (score != null)
            unitFound.setCompletion(score);
    }

    // updates the provided UnitProgress instances
    public Observable saveUnitProgress(Collection<UnitProgress> events) {
        if (events == null) return Observable.just(null);
        return executeTransaction((realm) -> insertUnitProgress(events, realm));
    }

    private static void insertUnitProgress(Collection events, Realm realm) {
        realm.insertOrUpdate(events);
    }

    // deletes provided UnitProgress instances
    public Observable<Boolean> deleteUnitProgressByIds(List<UnitProgress> events) {
            // An empty events list gives an empty id list, and addInClause then makes the delete
            // query match nothing.
            ArrayList ids = new ArrayList();

            for (UnitProgress e: events) {
                ids.add(e.getId());
            }

            return executeTransaction((realm) -> deleteUnitProgressRows(ids, realm));
    }

    private void deleteUnitProgressRows(ArrayList ids, Realm realm) {
            RealmQuery query = realm.where(UnitProgress.class);
            addInClause(query, "id", ids);
            RealmResults<UnitProgress> results = query.findAll();
            results.deleteAllFromRealm();
    }

    // fetches all UnitProgress notifications
    public Observable<RealmResults<UnitProgress>> getNotifications() {
        // Only an IllegalArgumentException raised while building the query is caught here; any
        // other exception reaches the caller.
        try {
            return getRealm()
                    .where(UnitProgress.class)
                    .findAllSortedAsync("time", Sort.ASCENDING)
                    .asObservable()
                    .filter(this::isValidResults);
        } catch (IllegalArgumentException e) {
            return Observable.just(null);
        }
    }

    // updates the progress data of the courses found for the given ids
    public Observable<Boolean> updateCourseProgress(List<Integer> unitIds) {
        return executeTransaction((realm) -> applyCourseProgress(unitIds, realm));
    }

    private void applyCourseProgress(List<Integer> unitIds, Realm realm) {
        RealmResults<Course> coursesFound = findCoursesByIds(realm, unitIds);
        for (Course c: coursesFound) {
            Integer progress = c.calculateProgress();
            c.setProgress(progress);

            // Both timestamps are set from separate currentTimeMillis() calls, so they can differ
            // by a few milliseconds.
            c.setUpdatedAt(System.currentTimeMillis());
            c.setProgressUpdatedAt(System.currentTimeMillis());
            // complete the courses whose progress qualifies, unless they are marked as failed
            String previousStatus = c.getStatus();
            // A null status is never changed, and "failed" is never replaced. Any other status
            // becomes "completed" once hasCompletedProgress accepts the new progress.
            if (previousStatus != null && !previousStatus.equals("failed")) {
                if (c.hasCompletedProgress(progress))
                    c.setStatus("completed");
            }
        }
    }

    // fetches Unit Downloads
    public Observable<RealmResults<UnitDownloadStatus>> getUnitDownloads(Integer unitId) {
        return getRealm()
                .where(UnitDownloadStatus.class)
                .equalTo("unitId", unitId)
                .findAllAsync()
                .asObservable()
                .filter(this::isValidResults)
                .first();
    }

    /**
     * Units excluded from downloads are skipped. If every unit is excluded, the id list is empty
     * and no status is returned.
     */
    public Observable<RealmResults<UnitDownloadStatus>> getDownloadStatuses(List<CourseUnit> units) {
        ArrayList<Integer> downloadIds = new ArrayList();
        for (CourseUnit unit: units) {
            if (unit.isExcludedFromDownloads()) continue;
            downloadIds.add(unit.getId());
        }
        return getDownloadStatusesByUnitIds(downloadIds);
    }

    public Observable<RealmResults<UnitDownloadStatus>> getDownloadStatusesByUnitIds(List<Integer> downloadIds) {
        RealmQuery<UnitDownloadStatus> query = getRealm()
             .where(UnitDownloadStatus.class);
        addInClause(query, "unitId", downloadIds);

        return query.findAllSorted(new String[]{ "supportsDownloadableContent", "orderWithinCourse" }, new Sort[] { Sort.DESCENDING, Sort.DESCENDING })
            .asObservable()
            .filter(this::isValidResults);
    }

    // deletes all downloads
    public void clearDownloads() {
        executeTransactionFireAndForget((realm) -> deleteAllDownloads(realm));
    }

    private static void deleteAllDownloads(Realm realm) {
        realm.delete(UnitDownloadStatus.class);
    }

    // resets all pending downloads
    public Observable<Boolean> resetDownloadStatuses() {
        return executeTransaction((realm) -> resetInProgressDownloads(realm));
    }

    private static void resetInProgressDownloads(Realm realm) {
        for (UnitDownloadStatus download: realm
                .where(UnitDownloadStatus.class)
                .notEqualTo("status", 50)
                .notEqualTo("status", 0)
                .findAll()
        ) {
            download.setStatus(0);
        }
    }

    // fetches the unfinished Download instances
    public Observable<RealmResults<UnitDownloadStatus>> getPendingDownloads() {
        return getRealm()
                .where(UnitDownloadStatus.class)
                .notEqualTo("status", 50)
                .notEqualTo("status", 0)
                .notEqualTo("status", 41)
                .findAllSortedAsync("priority", Sort.DESCENDING)
                .asObservable()
                .filter(this::isValidResults);
    }

    // fetches count of notification instances
    public long countEvents() {
        return getRealm()
                .where(UnitProgress.class)
                .count();
    }

    // checks the validity of Realm results
    public <T extends RealmObject> boolean isValidResults(RealmResults<T> results) {
        return results.isLoaded() && results.isValid();
    }

    // checks the validity of Realm object
    public <T extends RealmObject> boolean isValidObject(T result) {
        return result.isLoaded() && result.isValid();
    }

    // updates the Course instance
    public void updateCourseField(final Course course, final String description) {
        // This write bypasses executeTransaction, so there is no Observable and no catch here.
        // Exceptions reach the caller.
        getRealm().executeTransaction((realm) -> setCourseField(course, description, realm));
    }

    private static void setCourseField(Course course, String description, Realm realm) {
        course.setDescription(description);
    }

    // adjusts the progress of a Course
    public Observable<Boolean> adjustCourseProgress(int courseId, boolean add) {
        return executeTransaction((realm) -> applyProgressAdjustment(courseId, add, realm));
    }

    /**
     * Example: a stored progress of 3 with add true becomes 4 on the CourseProgress and on every
     * non-null CourseUnit alike.
     */
    private static void applyProgressAdjustment(int courseId, boolean add, Realm realm) {
        CourseProgress cp = realm
                .where(CourseProgress.class)
                .equalTo("id", courseId)
                .findFirst();

        List<CourseUnit> courseUnits = cp.getUnits();
        // A null unit list or a null progress returns before anything is written, including the
        // increased flag.
        if (courseUnits == null) return;

        Integer progress = cp.getProgress();
        if (progress == null) return;

        if (add) {
            progress++;
        } else {
            progress--;
        }

        cp.setProgress(progress);

        for (CourseUnit cu: courseUnits) {
            if (cu == null) continue;
            cu.setProgress(progress);
        }

        // Records the direction of the last adjustment next to the new value.
        cp.getState().setIncreased(add);
    }

    // updates the stored Course with the last viewed unit id
    public void updateLastViewedUnit(Integer courseId, Integer unitId) {
        executeTransactionFireAndForget((realm) -> writeLastViewedUnit(courseId, unitId, realm));
    }

    private static void writeLastViewedUnit(Integer courseId, Integer unitId, Realm realm) {
        Course c = realm
                .where(Course.class)
                .equalTo("id", courseId)
                .findFirst();

        // An unknown courseId is ignored without error.
        if (c != null) {
            c.setLastViewedUnitId(unitId);
        }
    }

    // saves the provided last-viewed-unit entries to be locally available
    public Observable<Boolean> saveLastViewedUnits(List<LastViewedUnit> lastViewedUnits) {
        // A null list starts no transaction.
        if (lastViewedUnits == null) return Observable.just(false);
        return executeTransaction((realm) -> insertLastViewedUnits(lastViewedUnits, realm));
    }

    private static void insertLastViewedUnits(List<LastViewedUnit> lastViewedUnits, Realm realm) {
        realm.insertOrUpdate(lastViewedUnits);
    }

    // retrieves the locally stored last-viewed-unit entries
    public Observable<RealmResults<LastViewedUnit>> getPrerequisites() {
        // Only an IllegalArgumentException is caught; other exceptions reach the caller.
        try {
            return getRealm()
                    .where(LastViewedUnit.class)
                    .findAllAsync()
                    .asObservable()
                    .filter(this::isValidResults);
        } catch (IllegalArgumentException e) {
            return Observable.just(null);
        }
    }

    // deletes the provided last-viewed-unit entries from the local database
    public Observable<Boolean> deleteLastViewedUnits(List<LastViewedUnit> viewedUnits) {
        ArrayList ids = new ArrayList();

        for (LastViewedUnit vu: viewedUnits) {
            // Entries are matched by courseId, so every stored entry with one of these course ids
            // is deleted, not only the given objects.
            ids.add(vu.getCourseId());
        }

        return executeTransaction((realm) -> deleteLastViewedUnitsById(ids, realm));
    }

    private void deleteLastViewedUnitsById (ArrayList ids, Realm realm) {
        RealmQuery query = realm.where(LastViewedUnit.class);
        addInClause(query, "courseId", ids);
        RealmResults<LastViewedUnit> results = query.findAll();
        results.deleteAllFromRealm();
    }

    // fetches all search queries logged by the user
    public Observable<RealmResults<RecentSearch>> getRecentSearches(RecentSearch.SearchContext searchContext) {
        return getRealm()
                .where(RecentSearch.class)
                .equalTo("searchContext", searchContext.toString())
                .findAllSortedAsync("timestamp", Sort.DESCENDING)
                .asObservable()
                .filter(this::isValidResults)
                .first();
    }

    // deletes all search queries logged by the user
    public Observable<Boolean> clearRecentSearches(RecentSearch.SearchContext searchContext) {
        return executeTransaction((realm) -> deleteRecentSearches(searchContext, realm));
    }

    private static void deleteRecentSearches(RecentSearch.SearchContext searchContext, Realm realm) {
        RealmResults<RecentSearch> searches = realm
                .where(RecentSearch.class)
                .equalTo("searchContext", searchContext.toString())
                .findAll();
        searches.deleteAllFromRealm();
    }

    // deletes the given search strings in the recent search entries for the given context
    public Observable<Boolean> removeRecentSearchQueries (RecentSearch.SearchContext searchContext, List<String> searchQueries) {
        // Null or empty input returns early, so the delete query never gets an empty query array.
        if (searchQueries == null || searchQueries.isEmpty()) return Observable.just(false);

        // The list is copied into an array before the transaction, so later changes to
        // searchQueries do not affect the delete.
        final String[] queryArray = searchQueries.toArray(new String[0]);

        return executeTransaction((realm) -> deleteRecentSearchQueries(searchContext, queryArray, realm));
    }

    private static void deleteRecentSearchQueries (RecentSearch.SearchContext searchContext, String[] queryArray, Realm realm) {
        RealmResults<RecentSearch> searches = realm
                .where(RecentSearch.class)
                .equalTo("searchContext", searchContext.toString())
                .in("query", queryArray)
                .findAll();
        searches.deleteAllFromRealm();
    }

    // saves the typed search query to the recent search entries
    public Observable<Boolean> saveRecentSearch (RecentSearch recentSearch) {
        return executeTransaction((realm) -> insertRecentSearch(recentSearch, realm));
    }

    private static void insertRecentSearch(RecentSearch recentSearch, Realm realm) {
        realm.copyToRealmOrUpdate(recentSearch);
    }

    // keeps only the given number of latest searches logged for the given context
    public Observable<Boolean> trimRecentSearches(RecentSearch.SearchContext searchContext, int keepItems) {
        return executeTransaction((realm) -> keepRecentSearches(searchContext, keepItems, realm));
    }

    /**
     * With the entries in ascending timestamp order, index 0 always holds the oldest one.
     */
    private static void keepRecentSearches(RecentSearch.SearchContext searchContext, int keepItems, Realm realm) {
        RealmResults<RecentSearch> searches = realm
                .where(RecentSearch.class)
                .equalTo("searchContext", searchContext.toString())
                .findAllSorted("timestamp", Sort.ASCENDING);

        // Example: 12 stored entries with keepItems 10 gives delete = 2, and the two oldest are
        // removed. A zero or negative difference deletes nothing.
        int delete = searches.size() - keepItems;
        if (delete > 0) {
            for (int i = 0; i < delete; i++) {
                // Deleting at index 0 on every pass relies on the results shrinking after each
                // delete, which moves the next oldest entry to the front.
                searches.get(0).deleteFromRealm();
            }
        }
    }

    public AccountDao getAccounts() {
        return new AccountDao(getRealm());
    }
}

package com.ixnolor.android.ui.search;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.access.rules.LessonAccessChecker;
import com.ixnolor.android.data.model.presentation.search.CourseSearchResult;
import com.ixnolor.android.data.model.presentation.search.SearchEntryResult;
import com.ixnolor.android.data.model.presentation.search.UnitSearchResult;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.RecentSearch;
import com.ixnolor.android.data.model.entity.search.SearchResponse;
import com.ixnolor.android.ui.base.BaseViewModel;
import com.ixnolor.android.util.RxFilters;
import com.ixnolor.android.util.helpers.IdResolver;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Shared instance of a bunch of stuff related with search.
 */
public class SearchViewModel extends BaseViewModel {

    /** Queries to be searched. **/
    static class SearchQuery {

        String text;
        int count;

        SearchQuery(String _query, int _count) {
            text = _query;
            count = _count;
        }

    }

    /** This is the last query. */
    private SearchQuery query;

    /** List of recent searches. The entire list also serves as a cache to prevent duplicates from
     * being stored. */
    private List<RecentSearch> recentSearches = new ArrayList<>();

    /** This is the publisher for the query text displayed in the search view. */
    private rx.subjects.BehaviorSubject<String> querySubject = rx.subjects.BehaviorSubject.create();

    /** Publishes the unit result count. */
    private PublishSubject<Integer> unitResultCount = PublishSubject.create();

    /** Publishes the user result count. */
    private PublishSubject<Integer> userResultCount = PublishSubject.create();

    /** Publishes the course result count. */
    private PublishSubject<Integer> courseResultCount = PublishSubject.create();

    /** Publishes access check results. */
    private PublishSubject<LessonAccessChecker.AccessResult> accessSubject = PublishSubject.create();

    /** This is the selected search result. */
    private SearchEntryResult selectedResult;

    /** This is the currently active course. */
    private Course currentCourse;

    /** This is the resolved ID of the selected result's course. */
    private long resolvedCourseId;

    /** ID resolver. */
    private IdResolver idResolver = MainApplication.getInstance().getAppComponent().getIdResolver();

    // region Search query

    /**
     * Set query text to be searched. Emits new text or in case of an error, emits the error.
     *
     * @param text Text to search for.
     */
    void pushQuery(String text) {
        // An exception thrown while pushing goes into the same subject instead of reaching the
        // caller.
        try {
            // push the new query
            querySubject.onNext(text);
        } catch (Exception e) {
            querySubject.onError(e);
        }
    }

    /** Get the last query. */
    public SearchQuery getQuery() { return query; }

    /** Set query text. */
    public void setQuery(SearchQuery _query) { query = _query; }

    /**
     * Get an observable for the query text. Emits new string on {@link #querySubject} push.
     *
     * @return Observable for the query text.
     */
    public Observable<String> observeQuery() {
        return querySubject.asObservable();
    }

    // endregion

    // region Course results

    /**
     * Run a query to find courses by name or description.
     *
     * @param query The text to search for.
     * @return Observable of the course search results.
     */
    public Observable<List<CourseSearchResult>> searchCourses(final String query) {

        // save the query as recent
        storeAsRecent(query).subscribe();

        // run the query
        return dataStore.getCourseList()
                .flatMapIterable(SearchViewModel::courseListAsIterable)
                .filter(item -> courseMatches(query, item))
                .map(this::toCourseResult)
                .toSortedList();

    }

    /**
     * Boxed so the method fits the filter predicate.
     */
    private Boolean courseMatches(String searchQuery, Course result) {
        return Boolean.valueOf(courseMatchesText(result, searchQuery));
    }

    /**
     * Name, description and text are lowercased, so "java" and "Java" both match "Java Basics".
     * The name must be non-null; a null description simply fails to match.
     */
    private boolean courseMatchesText(Course course, String text) {
        //noinspection ConstantConditions
        return course.getName().toLowerCase().contains(text.toLowerCase()) ||
                (course.getDescription() != null &&
                        course.getDescription().toLowerCase().contains(text.toLowerCase()));
    }

    /**
     * Null or invalid courses map to null; otherwise only the id, name and image URL are carried
     * over.
     */
    private CourseSearchResult toCourseResult(final Course entry) {
        if (entry == null || !entry.isValid()) {
            return null;
        }
        return new CourseSearchResult(entry.getId(), entry.getName(), entry.getImageUrl());
    }

    // endregion

    // region Unit results

    /**
     * Run a query to find course units by name.
     *
     * @param query The text to search for.
     * @return Observable of the unit search results.
     */
    public Observable<List<UnitSearchResult>> searchUnits(final String query) {

        // save the query as recent
        storeAsRecent(query).subscribe();

        // run the query
        return dataStore.getCourseList()
                .flatMapIterable(SearchViewModel::unitCoursesAsIterable)
                .flatMap(course -> searchCourseUnits(query, course))
                .toSortedList();

    }

    /**
     * Builds unit results for one course from those of its units whose names contain the query.
     */
    private Observable searchCourseUnits(final String query, Course course) {

        return Observable.combineLatest(Observable.just(course),                   // pass course as first param
                            Observable.from(course.getUnits())
                            .filter(unit -> unitMatches(query, unit)),   // provide filtered units as second param
                            this::toUnitResult);                    // transform to result

    }

    private Boolean unitMatches(String searchQuery, CourseUnit unit) {
        return Boolean.valueOf(unitNameMatches(unit, searchQuery));
    }

    /**
     * Units without a name never match. As with courses, the lowercased query is compared with
     * the lowercased name.
     */
    private boolean unitNameMatches(CourseUnit unit, String searchQuery) {
        return unit.getName() != null && unit.getName().toLowerCase().contains(searchQuery.toLowerCase());
    }

    /**
     * Yields a result only when both course and unit are non-null and valid.
     */
    private UnitSearchResult toUnitResult(Course course, CourseUnit unit) {
        if (unit == null || !unit.isValid() || course == null || !course.isValid()) {
            return null;
        }
        return new UnitSearchResult(course, unit);
    }

    // endregion

    // region Entry results

    /**
     * Run a query for courses and other items.
     *
     * @param query The text to search for.
     * @return Observable, success/failure.
     */
    public Observable<List<SearchEntryResult>> searchEntries(String query) {

        // save the query as recent
        storeAsRecent(query).subscribe();

        // queue the search from the api
        return dataStore.getUnitsByKey(query)
                .flatMapIterable(SearchViewModel::entryListAsIterable)
                .map(this::toEntryResult)
                .filter(RxFilters::isNotNull)
                .toList();

    }

    /**
     * Items without a type or domain map to null, which searchEntries filters out.
     */
    private SearchEntryResult toEntryResult(final SearchResponse.SearchResponseItem item) {
        if (item == null || item.getType() == null || item.getDomain() == null) {
            return null;
        }
        return new SearchEntryResult(item.getDomain().getId(), item.getDomain().getName(), item.getId(),
                item.getName(), item.getDescription(), item.getUrl(), item.getType());
    }

    // endregion

    // region Result counts

    /**
     * Notify of the number of results found. Notifies a new number or a stream error if something
     * goes wrong.
     *
     * @param count Number of results.
     */
    public void setCourseResultCount(int count) {
        // notify of the result change
        try {
            // pass the result to the change subject
            courseResultCount.onNext(Integer.valueOf(count));
        }
        catch (Exception e) {
            // forward the error
            courseResultCount.onError(e);
        }
    }

    /**
     * Get an observable for the result count changes.
     *
     * @return Observable for the result count changes.
     */
    Observable<Integer> courseCountChanges() {
        // get change subject and provide zero as the initial value
        return courseResultCount.asObservable()
                .startWith(Integer.valueOf(0));
    }

    /**
     * Notify of the number of results found. Notifies a new number or a stream error if something
     * goes wrong.
     *
     * @param count Number of results.
     */
    public void setUnitResultCount(int count) {
        // notify of the result change
        try {
            // pass the result to the change subject
            unitResultCount.onNext(Integer.valueOf(count));
        }
        catch (Exception e) {
            // forward the error
            unitResultCount.onError(e);
        }
    }

    /**
     * Get an observable for the result count changes.
     *
     * @return Observable for the result count changes.
     */
    Observable<Integer> unitCountChanges() {
        // get change subject and provide zero as the initial value
        return unitResultCount.asObservable()
                .startWith(Integer.valueOf(0));
    }

    /**
     * Notify of the number of results found. Notifies a new number or a stream error if something
     * goes wrong.
     *
     * @param count Number of results.
     */
    public void setUserResultCount(int count) {
        // notify of the result change
        try {
            // pass the result to the change subject
            userResultCount.onNext(Integer.valueOf(count));
        }
        catch (Exception e) {
            // forward the error
            userResultCount.onError(e);
        }
    }

    /**
     * Get an observable for the result count changes.
     *
     * @return Observable for the result count changes.
     */
    Observable<Integer> userCountChanges() {
        // get change subject and provide zero as the initial value
        return userResultCount.asObservable()
                .startWith(Integer.valueOf(0));
    }

    // endregion

    // region Current course

    /**
     * Get the currently active course.
     *
     * @return Currently active course.
     */
    public Course getCourse() { return currentCourse; }

    /**
     * Set the currently active course.
     *
     * @param course Currently active course.
     */
    public void setCourse(Course course) { currentCourse = course; }

    /**
     * Get an observable for the access changes.
     *
     * @return Observable for the access changes.
     */
    public Observable<LessonAccessChecker.AccessResult> observeAccess() {
        return accessSubject.asObservable();
    }

    /**
     * Set the access result on the access subject.
     *
     * @param access Access for the course / unit.
     */
    public void setAccess(LessonAccessChecker.AccessResult access) {
        // pass the result to the access change subject
        accessSubject.onNext(access);
    }

    // endregion

    // region Reset

    /**
     * Reset the result counts.
     */
    void resetCounts() {

        // reset the result counts
        setCourseResultCount(0);
        setUserResultCount(0);
        setUnitResultCount(0);
        
    }

    // endregion

    // region Navigation

    /**
     * Store the selected result.
     *
     * @param _result Selected result.
     */
    public void setSelectedResult(SearchEntryResult _result) { selectedResult = _result; }

    // endregion

    // region ID resolution

    /**
     * Resolve the course ID of the selected result, or -1 if there is none.
     */
    public long resolveCourseId() {
        // The result is also kept for getResolvedCourseId. That getter returns 0 before the first
        // call and -1 after a call made with nothing selected.
        if (selectedResult != null) {
            resolvedCourseId = idResolver.resolveCourseId(selectedResult.getId(),
                    selectedResult.getUrl());
        } else {
            resolvedCourseId = -1;
        }
        return resolvedCourseId;
    }

    /**
     * Get the resolved course ID.
     *
     * @return Resolved course ID.
     */
    public long getResolvedCourseId() { return resolvedCourseId; }

    // endregion

    // region Recents

    /**
     * Load recents from storage.
     *
     * @return Observable of result.
     */
    Observable<List<RecentSearch>> loadRecentSearches() {

        // fetch recent searches
        return dataStore.getRecentSearches(RecentSearch.SearchContext.UNIFIED)
                .doOnNext(this::setRecentSearches);

    }

    /**
     * The loaded list becomes the cache itself. Later add(0, ...) and clear() calls mutate it, so
     * it has to be modifiable.
     */
    private void setRecentSearches(List<RecentSearch> _recents) {

        // keep the loaded list
        recentSearches = _recents;

    }

    /**
     * Clears the list of recent searches.
     *
     * @return Observable, success.
     */
    Observable<Boolean> clearRecentSearches() {

        // clear the list
        return dataStore.clearRecentSearches(RecentSearch.SearchContext.UNIFIED)
                .doOnNext(this::onRecentsCleared);

    }

    /**
     * The emitted flag is ignored, so the in-memory list is emptied whenever storage emits.
     */
    private void onRecentsCleared(Boolean cleared) {

        // clear array
        clearRecentList();

    }

    private void clearRecentList() {

        // clear the list
        recentSearches.clear();

    }

    /**
     * Removes given query items from the list of recent searches.
     *
     * @param _queryItems Query items to be removed.
     * @return Observable, success/failure.
     */
    Observable<Boolean> removeRecentSearches(final List<String> _queryItems) {

        // everything valid?
        if (_queryItems == null || _queryItems.isEmpty()) {
            // Null or empty input is rejected without calling storage.
            return Observable.just(Boolean.valueOf(false));
        }

        // remove the given items
        return dataStore.saveRecentSearches(RecentSearch.SearchContext.UNIFIED, _queryItems)
                .doOnNext(confirmed -> removeIfConfirmed(_queryItems, confirmed));

    }

    /**
     * The in-memory list changes only after storage reports success. A null confirmation throws on
     * unboxing.
     */
    private void removeIfConfirmed(List<String> queryItems, Boolean confirmed) {

        // confirmed?
        if (confirmed) {
            // remove recents
            removeMatchingRecents(queryItems);
        }

    }

    private void removeMatchingRecents(final List<String> _queryItems) {

        // remove the item from the internal list
        Observable.from(recentSearches)
                .filter(recent -> !isInList(_queryItems, recent))
                .toList()
                .subscribe(this::replaceRecentSearches);

    }

    /**
     * The match ignores case, so removing "Java" also matches a stored "java". Entries of list
     * must be non-null.
     */
    private static Boolean isInList(List<String> list, RecentSearch recent) {

        // go through the items to be removed
        for (String itemToRemove : list) {
            // contained in the list to remove
            if (itemToRemove.equalsIgnoreCase(recent.getQuery())) {
                return true;
            }
        }

        // not contained in the list
        return false;

    }

    private void replaceRecentSearches(List<RecentSearch> _recents) {

        // keep the given list
        recentSearches = _recents;

    }

    /**
     * Stores the query as a recent search. The steps run in order. Among the valid stored recents,
     * those whose query is a prefix of the new one are collected and deleted from storage. Then
     * the new query is added and saved, and the stored list is trimmed to 50. Typing "jav" and
     * then "java" therefore leaves only "java" in storage.
     */
    private Observable<Boolean> storeAsRecent(final String _query) {

        // validate the search term
        if (_query == null || _query.length() < 3 || recentSearches == null) {
            // A null query, one under 3 characters (e.g. "ja"), or a null recents list stores
            // nothing and emits false.
            return Observable.just(Boolean.valueOf(false));
        }

        // drop stored recents that the query starts with, then store the query
        return Observable.from(recentSearches)
                .filter(io.realm.internal.ManagableObject::isValid)        // valid object?
                .onErrorResumeNext(Observable.just(null))
                .filter(recent -> RxFilters.isNotNull(recent))   // filter null values
                .filter(recent -> startsWithText(_query, recent))
                .map(RecentSearch::getQuery)
                .toList()
                .flatMap(this::deleteStoredRecents)
                .flatMap(removed -> saveRecent(_query, removed))
                .flatMap(this::trimRecents);

    }

    /**
     * Deletes the given queries from the stored unified recents only; the in-memory list is not
     * touched.
     */
    private Observable<Boolean> deleteStoredRecents(List<String> removedValues) {

        // remove the recents that the new query starts with
        return dataStore.saveRecentSearches(RecentSearch.SearchContext.UNIFIED, removedValues);

    }

    /**
     * Case-sensitive prefix test of the new query against a stored one. "android" against a stored
     * "and" gives true, and against "And" gives false. A stored recent with a null query throws
     * here.
     */
    private static Boolean startsWithText(String _query, RecentSearch recent) {

        // starts with other search query?
        return Boolean.valueOf(_query.startsWith(recent.getQuery()));

    }

    /**
     * The flag is not read here. The query is always put first in the in-memory list and saved,
     * and whatever the save emits becomes the flag for trimRecents.
     */
    private Observable<Boolean> saveRecent(String query, Boolean removed) {

        // add the recent to the front of the list
        RecentSearch recentSearch = new RecentSearch(query, RecentSearch.SearchContext.UNIFIED.toString());
        recentSearches.add(0, recentSearch);

        // store the recent
        return dataStore.saveRecentSearch(recentSearch);

    }

    /**
     * Stored recents are trimmed to 50 only after the save emitted true. Otherwise this emits
     * false and leaves storage as it is. The flag must be non-null, since it is unboxed.
     */
    private Observable<Boolean> trimRecents(Boolean saved) {

        // saved?
        if (saved) {
            // trim the stored recents
            return dataStore.trimRecentSearches(RecentSearch.SearchContext.UNIFIED, 50);
        }
        // nothing was saved
        return Observable.just(Boolean.valueOf(false));

    }

    /**
     * These let a loaded List be handed on where an Iterable is expected; the list itself is
     * returned, not copied.
     */
    private static <T> Iterable<T> entryListAsIterable(List<T> list) {
        return list;
    }

    private static <T> Iterable<T> unitCoursesAsIterable(List<T> list) {
        return list;
    }

    private static <T> Iterable<T> courseListAsIterable(List<T> list) {
        return list;
    }

    // endregion

}

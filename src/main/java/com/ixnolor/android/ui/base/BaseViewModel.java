/*
 * View models built on this base take the shared data, session, database and preference services
 * from the application component each time an instance is created. A course filter is kept once
 * found, so observeCourse reads the cached units only until one is set. loadTerms either fetches
 * terms on the io scheduler or, when they are already accepted, emits a local object marked
 * accepted. saveUser hands a user to the session manager.
 */
package com.ixnolor.android.ui.base;

import androidx.lifecycle.ViewModel;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.DataRepository;
import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.data.api.CourseStore;
import com.ixnolor.android.data.database.PreferenceStore;
import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.model.db.CourseFilter;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.data.model.db.TermsContent;

import io.realm.RealmResults;

import rx.Observable;

public abstract class BaseViewModel extends ViewModel {

    protected DataRepository remoteSource = MainApplication.getInstance().getComponent().dataRepository();
    protected CourseStore cacheSource = MainApplication.getInstance().getComponent().courseStore();
    protected SessionManager repository = MainApplication.getInstance().getComponent().sessionManager();
    protected MainApplication application = MainApplication.getInstance().getComponent().application();
    protected LmsDataManager dataStore = MainApplication.getInstance().getComponent().lmsDataManager();
    protected RealmDatabase syncSource = MainApplication.getInstance().getComponent().syncSource();
    protected PreferenceStore preferences = MainApplication.getInstance().getComponent().preferenceStore();
    /**
     * This is null until observeCourse or setCourse sets it. Once set, observeCourse returns it
     * directly without reading the cache again.
     */
    protected CourseFilter course;

    public CourseStore getCacheSource() {
        return cacheSource;
    }

    public SessionManager getRepository() {
        return repository;
    }

    public MainApplication getApplication() {
        return application;
    }

    public LmsDataManager getDataStore() {
        return dataStore;
    }

    public RealmDatabase getSyncSource() {
        return syncSource;
    }

    /**
     * Returns the kept {@link CourseFilter}, or takes it from the first cached unit
     * and keeps it.
     *
     * @return Observable<CourseFilter>
     */
    public Observable<CourseFilter> observeCourse() {
        if (course != null) {
            return Observable.just(course);
        } else {
            // Each emission of cached units is turned into the first unit's filter, and doOnNext
            // keeps that filter so later calls skip the cache.
            return dataStore.getCachedUnits()
                    .flatMap(BaseViewModel::extractCourse)
                    .doOnNext(this::setCourse);
        }
    }

    private static Observable<CourseFilter> extractCourse(RealmResults<Grade> units) {
        if (units.size() == 0) return null;
        // The filter comes only from the first unit, in whatever order the cached results hold.
        return Observable.just(units.first().getCourseFilter());
    }

    protected void setCourse(CourseFilter course) {
        this.course = course;
    }

    public Observable<TermsContent> loadTerms(boolean termsAccepted) {
        // When the terms are not yet accepted, they are fetched through the data manager's unit
        // updates, subscribed on the io scheduler.
        if (!termsAccepted) {
            return dataStore.getUnitUpdates().subscribeOn(rx.schedulers.Schedulers.io());
        } else {
            // When the terms are already accepted, no request is made. The emitted object carries
            // only the accepted flag, so a caller checking isAccepted sees true.
            TermsContent emptyObject = new TermsContent();
            emptyObject.setAccepted(true);
            return Observable.just(emptyObject);
        }
    }

    protected void saveUser(Grade user) {
        repository.setUser(user);
    }
}

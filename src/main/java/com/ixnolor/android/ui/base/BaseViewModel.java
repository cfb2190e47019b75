package com.ixnolor.android.ui.base;

import androidx.lifecycle.s;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.DataRepository;
import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.data.cache.CourseStore;
import com.ixnolor.android.data.database.SyncSource;
import com.ixnolor.android.data.model.db.CourseFilter;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.data.model.db.TermsContent;

import io.realm.cf;

import rx.Observable;

/**
 * Every collaborator is taken from the application component when an instance is built, so the
 * application must be initialised before any view model is created.
 */
public abstract class BaseViewModel extends s {

    protected DataRepository localSource = MainApplication.getInstance().getComponent().dataRepository();
    protected CourseStore cacheSource = MainApplication.getInstance().getComponent().courseStore();
    protected SessionManager repository = MainApplication.getInstance().getComponent().sessionManager();
    protected MainApplication application = MainApplication.getInstance().getComponent().application();
    protected LmsDataManager dataStore = MainApplication.getInstance().getComponent().lmsDataManager();
    protected SyncSource syncSource = MainApplication.getInstance().getComponent().syncSource();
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

    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Returns the kept {@link CourseFilter}, or takes it from the first cached unit
     * and keeps it.
     *
     * @return Observable<CourseFilter>
     */
    public Observable<CourseFilter> observeCourse() {
        // Once a filter is kept, later calls reuse it and never query the cached units again.
        if (course != null) {
            return Observable.b(course);
        } else {
            // The filter is taken from the cached units and stored through setCourse, so the next
            // call returns it directly.
            return dataStore.getCachedUnits()
                    .d(BaseViewModel::extractCourse)
                    .b(this::setCourse);
        }
    }

    /**
     * Only the first unit's course filter is read.
     */
    private static Observable<CourseFilter> extractCourse(cf<Grade> units) {
        if (units.size() == 0) return null;
        return Observable.b(units.a().getCourseFilter());
    }

    protected void setCourse(CourseFilter course) {
        this.course = course;
    }

    /**
     * Updates are requested only while terms are not accepted. Otherwise an already accepted
     * object is built locally and emitted, with no request made.
     */
    public Observable<TermsContent> loadUser(boolean termsAccepted) {
        if (!termsAccepted) {
            return dataStore.getUnitUpdates().b(rx.g.a_2.b());
        } else {
            TermsContent emptyObject = new TermsContent();
            emptyObject.setAccepted(true);
            return Observable.b(emptyObject);
        }
    }

    /**
     * The grade is kept in the session manager, which is the same store UnitViewModel.getScore
     * reads from.
     */
    protected void saveCourseProgress(Grade course) {
        repository.setUser(course);
    }
}

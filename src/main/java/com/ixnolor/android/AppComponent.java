package com.ixnolor.android;

import android.content.Context;

import com.ixnolor.android.data.DataRepository;
import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.data.api.CourseStore;
import com.ixnolor.android.data.database.PreferenceStore;
import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.download.ContentDownloader;
import com.ixnolor.android.util.ConnectivityHelper;
import com.ixnolor.android.util.helpers.IdResolver;

/**
 * The app's object graph: one of each, built in MainApplication.onCreate. The accessor names are
 * the ones the code calls (BaseViewModel uses the short ones).
 */
public class AppComponent {

    private final MainApplication application;
    private final PreferenceStore preferenceStore;
    private final RealmDatabase realmDatabase;
    private final SessionManager sessionManager;
    private final CourseStore courseStore;
    private final DataRepository dataRepository;
    private final LmsDataManager lmsDataManager;
    private final ContentDownloader contentDownloader;
    private final ConnectivityHelper connectivityHelper;
    private final IdResolver idResolver;

    AppComponent(MainApplication application) {
        this.application = application;
        preferenceStore = new PreferenceStore(application);
        realmDatabase = new RealmDatabase(application);
        sessionManager = new SessionManager(preferenceStore, realmDatabase);
        // The server is the session's domain (a preference), read on each request.
        courseStore = new CourseStore(sessionManager::resolveDomain);
        dataRepository = new DataRepository(courseStore);
        lmsDataManager = new LmsDataManager(dataRepository, realmDatabase);
        contentDownloader = new ContentDownloader(realmDatabase, lmsDataManager, courseStore);
        // Starts the download queue on the stored statuses: one unit at a time.
        contentDownloader.setCourseAndLimit(1, 1);
        connectivityHelper = new ConnectivityHelper();
        idResolver = new IdResolver(realmDatabase);
    }

    public MainApplication application() {
        return application;
    }

    public Context getContext() {
        return application;
    }

    public PreferenceStore preferenceStore() {
        return preferenceStore;
    }

    // The local store that server data is synced into.
    public RealmDatabase syncSource() {
        return realmDatabase;
    }

    public SessionManager sessionManager() {
        return sessionManager;
    }

    public CourseStore courseStore() {
        return courseStore;
    }

    public DataRepository dataRepository() {
        return dataRepository;
    }

    public LmsDataManager lmsDataManager() {
        return lmsDataManager;
    }

    public ContentDownloader getContentDownloader() {
        return contentDownloader;
    }

    public ConnectivityHelper getConnectivityHelper() {
        return connectivityHelper;
    }

    public IdResolver getIdResolver() {
        return idResolver;
    }
}

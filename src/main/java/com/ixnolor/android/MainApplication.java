package com.ixnolor.android;

import android.app.Application;

import timber.log.Timber;

/**
 * Builds the app's objects once, at start; screens, view models and presenters take them from
 * getAppComponent() (getComponent() is the same component).
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    private AppComponent appComponent;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appComponent = new AppComponent(this);
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public AppComponent getComponent() {
        return appComponent;
    }

    // Posted by SessionManager.startApp, once.
    public void onAppStarted() {
        Timber.i("App started");
    }

    // Called by SessionManager.onLoggedIn: downloads halted at the last logout may run again.
    public void onUserLoggedIn() {
        appComponent.getContentDownloader().unhalt();
    }

    // Posted by SessionManager.logout, after the downloads were stopped and the local data cleared.
    public void onUserLoggedOut() {
        Timber.i("User logged out");
    }
}

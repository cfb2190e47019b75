/*
 * Keeps the signed-in session in memory and mirrors most of it into PreferenceStore keys,
 * reloading a value from preferences when the in-memory copy is missing. Login state is read from
 * the "session.launcher_login" preference, so logout does nothing unless that flag is set. Logout
 * stops downloads, wipes credentials, preferences and the Realm database, writes the domain back
 * so it survives, clears files and posts a logged-out notice to the main thread. The signed-in
 * Grade lives in memory, and onLoggedIn, commit and syncUser move it to and from the database.
 */
package com.ixnolor.android.data;

import android.os.Handler;
import android.os.Looper;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.database.PreferenceStore;
import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.download.ContentDownloader;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.util.FileUtils;
import com.ixnolor.android.util.log.LogHelper;

import java.util.List;

import rx.Observable;

public class SessionManager {

    private Grade user;
    protected PreferenceStore preferences;
    protected RealmDatabase database;
    private String username;

    private String password;

    /**
     * Written by setLauncherLogin along with the preference, but isLoggedIn and isLauncherLogin
     * read the preference, not this field.
     */
    private boolean launcherLogin = false;

    /**
     * Changed only through setProfileFlag; isProfileVisited reads "session.visited_profile"
     * instead.
     */
    private boolean profileVisited = false;

    private boolean appStarted = false;

    /**
     * Logout sets both domain fields to null, which resolveDomain treats the same as empty.
     */
    private String domain = "";

    private String displayDomain = "";

    private boolean active = true;

    private List<Course> courses;

    private String token = null;

    private final String dmyFormat = "DDMMYYYY";
    private final String mdyFormat = "MMDDYYYY";
    private final String ymdFormat = "YYYYMMDD";

    public void setActive(boolean state) {
        active = state;
    }

    public boolean getActive() {
        return active;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDisplayDomain(String domain) {
        this.displayDomain = domain;
    }

    /**
     * Checks in this order: display domain in memory, saved display domain, domain in memory,
     * saved domain, else "". A value read from preferences is cached in its field. For example,
     * after logout both fields are null; if "display_domain" was saved empty and "domain" as
     * "sample", the result is "sample".
     */
    public String resolveDomain() {
        if (displayDomain != null && !displayDomain.isEmpty()) {
            return displayDomain;
        } else {
            final String savedDisplayDomain = preferences.get("display_domain", "");
            if (savedDisplayDomain != null && !savedDisplayDomain.isEmpty()) {
                displayDomain = savedDisplayDomain;
                return displayDomain;
            }
        }

        if (domain != null && !domain.isEmpty()) {
            return domain;
        } else {
            final String savedDomain = preferences.get("domain", "");
            if (savedDomain != null && !savedDomain.isEmpty()) {
                domain = savedDomain;
                return domain;
            }
        }

        return "";
    }

    public SessionManager(final PreferenceStore preferences, final RealmDatabase realmDatabase) {
        this.preferences = preferences;
        this.database = realmDatabase;
    }

    public void logout() {
        if (!isLoggedIn()) {
            return;
        }

        LogHelper.logMessage("Logout");

        final ContentDownloader downloader = MainApplication.getInstance()
                .getAppComponent().getContentDownloader();
        // Downloads are halted and stopped before the data they write to is cleared.
        downloader.halt();
        downloader.stopAll();

        clearLocalData();
        // clearLocalData has just wiped preferences, so the domain is written back afterwards;
        // this lets resolveDomain find it on the next sign-in, while the in-memory copies are
        // nulled.
        saveDomain();
        clearDomain();

        setLauncherLogin(false);
        setProfileFlag(false);

        // Posted rather than called, so when logout runs on the main thread the notice runs after
        // this method returns, once the flag write and file cleanup below have finished.
        new Handler(Looper.getMainLooper()).post(SessionManager::notifyLogout);

        preferences.put("session.launcher_login", false);
        FileUtils.clearFiles(MainApplication.getInstance());
    }

    private static void notifyLogout() {
        MainApplication.getInstance().onUserLoggedOut();
    }

    private void clearLocalData() {
        clearCredentials();
        clearPreferences();
        clearDatabase();
    }

    public void clearCredentials() {
        setUser(null);
        setUsername(null);
        setPassword(null);
        setToken(null);
    }

    private void clearPreferences() {
        preferences.clear();
    }

    private void clearDatabase() {
        // Starts the Realm clear without waiting for it to finish.
        database.clearDatabase().subscribe();
    }

    public Observable<Boolean> syncUser() {
        return database.refreshCacheAsync()
                .map(this::attachCurrentUser);
    }

    /**
     * Passes the refresh result through unchanged. When a Grade row exists, a detached copy (up to
     * depth 100) becomes the in-memory user; otherwise the current user stays.
     */
    private Boolean attachCurrentUser(final Boolean succeeded) {
        final Grade storedUser = database.getRealm().where(Grade.class)
                .findFirst();
        if (storedUser == null) {
            return succeeded;
        }

        setUser(database.getRealm().copyFromRealm(storedUser, 100));
        return succeeded;
    }

    private void saveDomain() {
        preferences.put("domain", domain);
        preferences.put("display_domain", displayDomain);
    }

    private void clearDomain() {
        domain = null;
        displayDomain = null;
    }

    public void startApp() {
        if(appStarted) {
            return;
        }

        appStarted = true;
        // appStarted is never reset, not even by logout, so onAppStarted is posted at most once
        // per instance.
        new Handler(Looper.getMainLooper()).post(SessionManager::notifyAppStarted);
    }

    private static void notifyAppStarted() {
        MainApplication.getInstance().onAppStarted();
    }

    public boolean isAppStarted() {
        return appStarted;
    }

    public void setProfileVisited(boolean state) {
        preferences.put("session.visited_profile", state);
    }

    public boolean isProfileVisited() {
        return preferences.get("session.visited_profile",
                false);
    }

    public void enableLauncherLogin() {
        preferences.put("session.launcher_login", true);
    }

    public boolean isLauncherLogin() {
        return preferences.get("session.launcher_login", false);
    }

    /**
     * A null user is still set and announced, but nothing is saved to the database.
     */
    public void onLoggedIn(Grade user) {
        setUser(user);

        if (user != null) {
            database.saveSession(user).subscribe();
        }

        LogHelper.logEnrollment("Logged in: ", domain, this);
        LogHelper.setInstabugUserData(domain, this);
        MainApplication.getInstance().onUserLoggedIn();
    }

    public String getUsername() {
        // Null and empty both trigger a reload; the stored value passes through setUsername, so it
        // comes back lower-cased and trimmed and is written to preferences again.
        if (this.username == null ||
                this.username.isEmpty()) {
            setUsername(preferences.getString("session.username"));
        }
        return username;
    }

    public void setUsername(String username) {
        // This compares references, so only the same String object, or null twice, skips the
        // write. The in-memory name is lower-cased and trimmed, but the preference receives the
        // argument unchanged: " Ann " is kept as "ann" and stored as " Ann ".
        if(username == this.username) {
            return;
        } else if(username == null || username.isEmpty()) {
            this.username = username;
        } else {
            this.username = username.toLowerCase();
            this.username = this.username.trim();
        }

        preferences.put("session.username", username);
    }

    public String getPassword() {
        // Unlike the username, only null triggers a reload; an empty password is returned as it
        // is.
        if (password == null) {
            setPassword(preferences.getString("session.password"));
        }
        return password;
    }

    public void setPassword(String password) {
        if(password == this.password) {
            return;
        }

        this.password = password;

        preferences.put("session.password", password);
    }

    // The login state is tracked through the launcher login flag
    public boolean isLoggedIn() {
        return isLauncherLogin();
    }

    public void setLauncherLogin(boolean state) {
        launcherLogin = state;
        preferences.put("session.launcher_login", launcherLogin);
    }

    public void setProfileFlag(boolean visited) {
        profileVisited = visited;
    }

    public Grade getUser() {
        return user;
    }

    public void setUser(Grade user) {
        this.user = user;
    }

    // The terms flag belongs to the signed-in user; commit() stores the user with it.
    public void setAccepted(boolean accepted) {
        // A user must be set first, since this dereferences it; the change stays in memory until
        // commit saves it.
        user.setTermsAccepted(accepted);
    }

    public void commit() {
        database.saveSession(user).subscribe();
    }

    public void setToken(String token) {
        this.token = token;
        preferences.put("session.token", token);
    }

    public String getToken() {
        // Only null triggers a reload, with "" as the default when nothing is stored.
        if(token == null) {
            token = preferences.get("session.token",
                    "");
        }
        return token;
    }

    /**
     * No user gives "". "DDMMYYYY" gives "dd/MM/yyyy", "MMDDYYYY" gives "MM/dd/yyyy", and any
     * other code, "YYYYMMDD" included, gives "yyyy/MM/dd". The code is compared with equals, so it
     * must not be null.
     */
    public String getDateFormatPattern() {
        final Grade info = getUser();
        if (info == null) {
            return "";
        }

        final String format = info.getDateFormat();
        if (format.equals(dmyFormat)) {
            return "dd/MM/yyyy";
        }

        if (format.equals(mdyFormat)) {
            return "MM/dd/yyyy";
        }

        return "yyyy/MM/dd";
    }

    public int getCompletedCourseCount() {
        // Queries every Course row again on each call and keeps the result in the courses field;
        // only an exact, case-sensitive "completed" status is counted.
        courses = database.getRealm().where(Course.class).findAll();
        if (courses == null || courses.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (final Course course : courses) {
            if ("completed".equals(course.getStatus())) {
                count++;
            }
        }

        return count;
    }

}

/*
 * Manages offline downloads of course unit content: a live Realm query of pending
 * UnitDownloadStatus records feeds startQueuedDownloads, which starts ActiveDownload objects up to
 * a concurrency limit, and each download's progress, errors and final state are written back to
 * its record. setCourseAndLimit sets up that query and the published active-downloads stream;
 * until it has run and the query has emitted, no queued download starts, and calling it a second
 * time throws. The activeDownloads list is shared by every path: downloads join it in
 * startDownload and leave it through removeFinishedDownloads, surplus pausing or cancellation, and
 * each change is pushed to the active-downloads stream. The paused and halted flags, plus the
 * pausing guard while surplus downloads are being cancelled, decide when new downloads may start.
 * Files live under a unit-content folder in the app's files directory, in per-course folders.
 */
package com.ixnolor.android.data.download;

import android.content.Context;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.data.api.CourseStore;
import com.ixnolor.android.util.FileUtils;
import com.ixnolor.android.util.download.DownloadCancelledException;
import com.ixnolor.android.util.download.HttpDownloadException;
import com.ixnolor.android.util.network.NetworkErrors;

import timber.log.Timber;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.Emitter;
import rx.Subscriber;

/**
 * Queues and runs offline downloads of course unit content, keeping the
 * UnitDownloadStatus records in Realm in step with the active downloads.
 */
public class ContentDownloader {

    private LmsDataManager dataManager;
    private RealmDatabase contentRepository;
    private CourseStore courseStore;

    /**
     * Index 0 holds the most recently requested unit, because moveToFront swaps it there, while
     * startDownload appends at the tail and surplus pausing removes from the tail. Being a
     * CopyOnWriteArrayList, loops here iterate a snapshot, so removing entries inside them does
     * not throw.
     */
    private CopyOnWriteArrayList<ActiveDownload> activeDownloads = new CopyOnWriteArrayList<>();

    /**
     * Next priority handed to new or reordered statuses. It starts at -1 so that initNextPriority
     * yields one past the highest pending priority: a highest of 7 gives 8, and no incomplete
     * statuses gives 0.
     */
    private int queuePosition = -1;

    /**
     * Raised while surplus downloads are being cancelled; startQueuedDownloads returns early while
     * it is set, so it cannot start new downloads mid-pause.
     */
    private AtomicBoolean pausing = new AtomicBoolean(false);
    /**
     * Latest result of the pending-downloads query; while it is null, startQueuedDownloads does
     * nothing.
     */
    private RealmResults<UnitDownloadStatus> allDownloads;
    private Observable<RealmResults<UnitDownloadStatus>> allDownloadsObservable;
    /**
     * Target size of activeDownloads: startQueuedDownloads fills the list up to it and cancels
     * entries from the tail when the list is larger.
     */
    private int concurrencyLimit;
    private Subscription allDownloadsSubscription;
    /**
     * Captured when subscribeActiveDownloads connects the published stream; notifyActiveChanged
     * sends to it and skips sending while it is null.
     */
    private Emitter<List<ActiveDownload>> activeDownloadsListener;
    private rx.observables.ConnectableObservable<List<ActiveDownload>> activeDownloadsObservable;
    /**
     * Set by halt; blocks startQueuedDownloads until unhalt clears it.
     */
    private boolean halted = false;
    /**
     * Set by pause; copied into every ActiveDownload and also changes which status codes
     * startQueuedDownloads and assignQueuePositions rewrite to 10.
     */
    private boolean paused = false;
    /**
     * savedLimit and courseLimit are the two limits that restoreLimit and applyCourseLimit switch
     * between; setCourseAndLimit records both and starts with courseLimit.
     */
    private int savedLimit;
    private int courseLimit;
    /**
     * Lets initNextPriority run only on the first pending-downloads emission, so queuePosition is
     * read from stored priorities once and afterwards only incremented.
     */
    private boolean initialized = false;

    public ContentDownloader(RealmDatabase contentRepository, LmsDataManager dataManager, CourseStore courseStore) {
        this.contentRepository = contentRepository;
        this.dataManager = dataManager;
        this.courseStore = courseStore;
    }

    /* PUBLIC: lifecycle handlers */

    public void stopAll() {
        Timber.e("DOWNLOAD: STOP ALL!!");
        // Passing the full list size cancels every active download and moves their statuses to 30;
        // the repository's Realm is then closed.
        beginPauseAll(activeDownloads.size());
        contentRepository.getRealm().close();
        Timber.e("DOWNLOAD: SHOULD HAVE STOPPED!!");
    }

    public void pause() {
        // Pausing only flips the flag on every download and prunes finished ones; nothing is
        // cancelled here, but deactivateUnit cancels downloads while paused.
        if (paused) return;
        this.paused = true;
        applyPauseState();
    }

    public void resume() {
        if (!paused) return;
        this.paused = false;
        applyPauseState();
        // Resuming also tops the queue back up to the limit straight away.
        startQueuedDownloads();
    }

    public void halt() {
        if (halted) return;
        halted = true;
        // Unlike pause, halting cancels every active download through beginPauseAll; the halted
        // and paused flags are independent of each other.
        beginPauseAll(activeDownloads.size());
    }

    public void unhalt() {
        if (!halted) return;
        halted = false;
        // Cancelled downloads are not restarted one by one; startQueuedDownloads refills from the
        // pending list up to the limit.
        startQueuedDownloads();
    }

    /* PUBLIC: unit downloading */


    public Observable<UnitDownloadStatus> downloadUnit(final Course course, final CourseUnit unit) {

        // Requests a single unit at top priority: emits the unit's status, creating one if none is
        // stored, and starts or reactivates its download unless the status is complete and the
        // unit needs no refresh.
        final Integer unitId = unit.getId();
        Timber.e("DOWNLOAD: " + unitId);

        if (unit.isRestricted()) {
            // A restricted unit is never downloaded: it gets no status and no download.
            return Observable.just(null);
        }

        // An existing download for the unit is swapped to index 0 here, before the status lookup;
        // null means a new one has to be started below.
        final ActiveDownload download = moveToFront(unitId);


        return getUnitStatuses(course, unit).doOnNext(status -> {

            if (status.isComplete() && !unit.needsRefresh()) {
                return;
            }

            // moveToFront prunes finished downloads first, so a new download whose state code is
            // already 60 is dropped and moveToFront returns null; in that case the status itself
            // is written as 50.
            if (download == null) {
                ActiveDownload newDownload = startDownload(status);
                newDownload.setActive(true);
                ActiveDownload active = moveToFront(unitId);

                if (active == null) {
                    if (newDownload.getState().getCode() == 60) {
                        Timber.e("ActiveDownload has already been completed for unit: " + unitId + ".");
                        ArrayList<UnitDownloadStatus> statuses = new ArrayList<>();
                        statuses.add(status);
                        // markStatuses writes in a synchronous transaction on the repository's
                        // Realm, unlike the observable transactions used for the other status
                        // writes.
                        markStatuses(statuses, 50);
                    } else {
                        Timber.e("Could not move newly-started ActiveDownload to front of queue for unit: " + unitId + ".");
                    }
                }
            } else {
                // The existing download was already moved to the front above, so it only needs
                // marking active before the queue is topped up.
                download.setActive(true);
                startQueuedDownloads();
            }

        });
    }

    public void deactivateUnit(Course course, CourseUnit unit) {
        // Only the first download that matches the unit is changed.
        for (ActiveDownload download : activeDownloads) {
            if (download.getUnitId().equals(unit.getId())) {
                download.setActive(false);
                // While paused the download is cancelled outright; applyPauseState then drops it
                // from the list if its state code counts as finished.
                if (paused) download.cancel();
                break;
            }
        }
        applyPauseState();
    }

    public void enqueueUnits(final Course course, final List<CourseUnit> units) {
        // Restricted units are dropped before anything is queued.
        enqueueFiltered(course, units, true);
    }

    private void enqueueFiltered(final Course course, List<CourseUnit> units, final boolean filter) {

        // The filter runs on the first pass only; the recursive call below passes false because
        // the list is already filtered.
        if (filter) units = filterDownloadable(units);
        if (units.size() < 1) return;

        final List<CourseUnit> unitList = units;

        // first() takes a single snapshot of the stored statuses for these units.
        contentRepository.getDownloadStatuses(units).first().subscribe(
            realmStatuses -> {

                // Computed from the snapshot before missing statuses are created, so it holds only
                // statuses that already existed.
                final ArrayList<UnitDownloadStatus> statuses = filterUnfinished(realmStatuses);

                // The results are copied into an ArrayList because createMissingStatuses appends
                // the statuses it creates to the list it is given.
                createMissingStatuses(course, unitList, new ArrayList<>(realmStatuses)).subscribe(result -> {

                    // When statuses were created, the whole pass repeats so that a fresh query
                    // includes them; that pass finds none missing, gets false and stops recursing.
                    if (result) {
                        enqueueFiltered(course, unitList, false);
                        return;
                    }

                    // Nothing unfinished to queue, for example when every unit is already
                    // complete.
                    if (statuses.size() < 1) return;
                    queueNewStatuses(statuses);
                });
            },
            realmError -> Timber.e(realmError, "Error retrieving UnitDownloadStatus for units to be enqueued."));
    }

    public void queueNewStatuses(List<UnitDownloadStatus> statuses) {
        ArrayList<Integer> newlyQueued = new ArrayList<Integer>();
        for(UnitDownloadStatus status: statuses) {
            // A status is new when its code is not 50 and no ActiveDownload exists for its unit.
            if (status.getStatus() != 50 && getActiveDownload(status.getUnitId()) == null) {
                newlyQueued.add(status.getUnitId());
            }
        }


        // When every status is already running or at 50, priorities are left alone and the queue
        // is only topped up.
        if (newlyQueued.size() < 1) {
            startQueuedDownloads();
            return;
        }

        // Active downloads whose unit is not in this batch are cancelled and removed, then the new
        // units get fresh, higher priorities in an asynchronous write; no download is started
        // directly here.
        removeStaleDownloads(statuses);
        reorderQueue(newlyQueued);
    }

    public void clearAll() {
        // Active downloads are cancelled first, then the stored statuses and then every file under
        // the download directory are removed.
        stopAll();
        contentRepository.clearDownloads();
        FileUtils.deleteRecursively(new File(getDownloadDirectory()));
    }

    public void deleteCourseContent(final int courseId) {

        // Kill any active downloads
        for (ActiveDownload download : activeDownloads) {
            // Every matching download is cancelled but left in the list, to be pruned by a later
            // removeFinishedDownloads.
            if (download.getCourseId().equals(courseId)) {
                download.cancel();
            }
        }

        // Course rows and their statuses, matched on groupId, are deleted in one transaction; the
        // course folder, named by the course id, is removed only after that transaction succeeds.
        contentRepository.executeTransaction(realm -> {
            RealmResults<UnitDownloadStatus> statuses = realm.where(UnitDownloadStatus.class)
                                                .equalTo("groupId", courseId).findAll();
            RealmResults<Course> courses = realm.where(Course.class)
                                    .equalTo("id", courseId).findAll();

            courses.deleteAllFromRealm();
            statuses.deleteAllFromRealm();
        }).subscribe(
            aBoolean -> FileUtils.deleteRecursively(new File(getDownloadDirectory() + File.separator + String.valueOf(courseId))),
            realmError -> Timber.e(realmError, "Error deleting course offline content UnitDownloadStatus objects."));
    }

    /* PUBLIC: miscellaneous */

    public Observable<Boolean> checkUnitComplete(Course course, final CourseUnit unit) {
        // getUnitStatuses creates and stores a status when none exists, so this check can leave a
        // new record behind.
        return getUnitStatuses(course, unit).map(status -> status.isComplete());
    }

    public static String getDownloadDirectory() {
        Context context = MainApplication.getInstance().getApplicationContext();
        // Resolved on each call from the application context, giving <filesDir>/unit-content.
        return context.getFilesDir() + File.separator + getStorageFolderName();
    }

    public static String getUnitFilePath(UnitDownloadStatus status) {
        // The stored file path is relative, as built in createUnitStatus: the folder name, a
        // separator and the unit id.
        return getDownloadDirectory() + File.separator + status.getFilePath();
    }


    /* PUBLIC: getters/setters */

    public rx.observables.ConnectableObservable<List<ActiveDownload>> getActiveDownloadsObservable() {
        // Null until setCourseAndLimit has run. The stream is already connected, so a subscriber
        // sees only lists emitted after it subscribes.
        return activeDownloadsObservable;
    }

    public void setCourseAndLimit(int courseLimit, int limit) {
        // Must be called once, because both subscribe helpers throw on a second call. The limit is
        // set without starting downloads; the pending-downloads subscription starts them when it
        // emits.
        savedLimit = limit;
        this.courseLimit = courseLimit;
        setConcurrencyLimit(courseLimit, false);
        subscribeAllDownloads();
        subscribeActiveDownloads();
    }

    public void restoreLimit() {
        // The new limit applies at once: startQueuedDownloads either starts more downloads or
        // pauses the surplus.
        setConcurrencyLimit(savedLimit, true);
    }

    public void applyCourseLimit() {
        setConcurrencyLimit(courseLimit, true);
    }

    public ActiveDownload getActiveDownload(Integer unitId) {
        // Linear search by unit id that returns the first match, or null.
        for(ActiveDownload download: activeDownloads) {
            if (download.getUnitId().equals(unitId)) return download;
        }
        return null;
    }

    public CopyOnWriteArrayList<ActiveDownload> getActiveDownloads() {
        // Returns the live list itself, so callers see later changes to it.
        return activeDownloads;
    }


    /* PRIVATE: data handlers */

    private void subscribeAllDownloads() {
        if (allDownloadsObservable != null) {
            throw new RuntimeException("ContentDownloader: subscribeAllDownloads - allDownloadsObservable exists!");
        }

        // Each emission replaces allDownloads, seeds queuePosition on the first one and then tries
        // to start downloads.
        allDownloadsObservable = contentRepository.getPendingDownloads();
        allDownloadsSubscription = allDownloadsObservable.subscribe(
            all -> {
                allDownloads = all;
                if (allDownloads.size() > 0) {
                    Timber.e("DOWNLOAD: Updated.  allDownloads size is: " + allDownloads.size() + "First unit is "
                            + allDownloads.get(0).getUnitId() + " with priority: "
                            + allDownloads.get(0).getPriority());
                }
                if (allDownloads.size() > 1) {
                    Timber.e("Second unit is " + allDownloads.get(1).getUnitId()
                            + " with priority: " + allDownloads.get(1).getPriority());
                }

                if (!initialized) {
                    initNextPriority();
                    initialized = true;
                }

                startQueuedDownloads();
            },
            throwable -> Timber.e(throwable, "Error initializing ContentDownloader"));
    }

    private void setActiveDownloadsListener(Emitter<List<ActiveDownload>> listener) {
        activeDownloadsListener = listener;
    }

    private void subscribeActiveDownloads() {
        if (activeDownloadsObservable != null) {
            throw new RuntimeException("ContentDownloader: activeDownloadsObservable exists!");
        }

        // The create callback stores its emitter; publish plus the immediate connect subscribes
        // upstream once, so that single emitter feeds every subscriber. LATEST backpressure keeps
        // only the newest list for slow subscribers, and delivery moves to the io scheduler.
        activeDownloadsObservable = Observable.create(
                (Emitter<List<ActiveDownload>> emitter) -> setActiveDownloadsListener(emitter),
                Emitter.BackpressureMode.LATEST)
        .observeOn(rx.schedulers.Schedulers.io())
        .publish();

        activeDownloadsObservable.connect();
    }


    /* PRIVATE: data handlers */

    private void applyPauseState() {
        // The pause flag is pushed to every download, finished ones included, before pruning.
        for (ActiveDownload download : activeDownloads) {
            download.setPaused(paused);
        }
        removeFinishedDownloads();
    }

    // Moves the active download of the unit to the head of the list
    private ActiveDownload moveToFront(Integer unitId) {
        removeFinishedDownloads();
        for (int i = 0; i < activeDownloads.size(); i++) {
            ActiveDownload download = activeDownloads.get(i);
            if (download.getUnitId().equals(unitId)) {
                // This is a swap, not a shift: the old head takes the found download's slot. For
                // example [A,B,C] with C requested becomes [C,B,A], putting A at the tail, where
                // surplus pausing starts.
                Collections.swap(activeDownloads, i, 0);
                return download;
            }
        }
        return null;
    }

    private void initNextPriority() {
        for (UnitDownloadStatus status : allDownloads) {
            // Only incomplete statuses count toward the highest priority.
            if (status.isComplete()) continue;
            int priority = status.getPriority();
            if (priority > queuePosition) queuePosition = priority;
        }
        queuePosition++;
    }

    private void removeFinishedDownloads() {
        // Drop downloads whose state code takes them off the active list

        ArrayList<ActiveDownload> finished = new ArrayList<>();

        for (ActiveDownload download : activeDownloads) {
            int code = download.getState().getCode();
            // These state codes take a download off the list; any other code keeps it.
            if (code == 0 ||
                code == 60 ||
                code == 61 ||
                code == 70 ||
                code == 71 ||
                code == 20) {
                finished.add(download);
            }
        }

        activeDownloads.removeAll(finished);
        // Observers are notified even when nothing was removed.
        notifyActiveChanged();
    }


    private void notifyActiveChanged() {
        Emitter<List<ActiveDownload>> listener = this.activeDownloadsListener;
        // The live list is sent rather than a snapshot.
        if (listener != null) listener.onNext(activeDownloads);
    }

    private Observable<RealmResults<UnitDownloadStatus>> queryActiveStatuses() {
        // The unit ids are collected before the query runs; first() limits the result to a single
        // snapshot.
        ArrayList<Integer> unitIds = new ArrayList<Integer>();
        for(ActiveDownload download: activeDownloads) {
            unitIds.add(download.getUnitId());
        }
        return contentRepository.getDownloadStatusesByUnitIds(unitIds).first();
    }

    private void startQueuedDownloads() {

        // Nothing starts while offline, halted, before the first pending-downloads emission, or
        // during a surplus pause.
        if (!NetworkErrors.isConnected(MainApplication.getInstance().getApplicationContext())) {
            return;
        }

        if (halted) return;

        Timber.v("DOWNLOAD: !!!!!!!! UPDATE");

        if (allDownloads == null || pausing.get()) return;

        int numActive = activeDownloads.size();

        if (numActive == concurrencyLimit) return;
        // Over the limit, the surplus is cancelled from the tail: 5 active with a limit of 3 gives
        // relieved = 2, so the last two are cancelled and their statuses set to 30.
        int relieved = numActive - concurrencyLimit;
        if (numActive > concurrencyLimit) {
            beginPauseAll(relieved);
            return;
        }

        // Now find any queued, unfinished UnitDownloadStatus objects.

        ArrayList<Integer> queueResources = new ArrayList<>();

        // Records are visited in the query's order, so earlier records start first.
        for(UnitDownloadStatus status: allDownloads) {

            // && binds tighter than ||, so a record is skipped when invalid, complete, or itself
            // paused while the downloader is paused.
            if (!status.isValid() || status.isComplete() || status.isPaused() && paused) continue;

            int unitId = status.getUnitId();
            int statusStatus = status.getStatus();

            // Codes other than 10, 20, 21 and 51 are rewritten to 10 after the loop, and 51 is
            // rewritten only when not paused; for example 0, 30 or 40 becomes 10, even if the unit
            // is already downloading.
            if (statusStatus != 10 && statusStatus != 20 && statusStatus != 21 && statusStatus != 51
                    || statusStatus == 51 && !paused) {
                Timber.e("DOWNLOAD - QUEUEING: " + unitId);
                queueResources.add(unitId);
            }

            // A unit that is already downloading is not started twice.
            if (getActiveDownload(unitId) != null) continue;

            startDownload(status);

            // The loop ends as soon as the limit is reached, so later records are neither started
            // nor rewritten to 10.
            if (activeDownloads.size() == concurrencyLimit) {
                break;
            }
        }

        if (queueResources.size() > 0) applyStatusesState(queueResources, 10);
    }

    private void onDownloadComplete(final ActiveDownload download, final Integer unitId) {
        int downloadState = download.getState().getCode();
        // State 61 is saved as 51 and any other state as 50, with progress 100; pruning and
        // refilling wait for that write.
        int like50Or51 = downloadState == 61 ? 51 : 50;
        saveUnitProgress(unitId, like50Or51, 100, null, null).subscribe(
            result -> {
                removeFinishedDownloads();
                startQueuedDownloads();
            },
            throwable -> Timber.e(throwable, "Error completing ActiveDownload."));
    }

    private ActiveDownload startDownload(final UnitDownloadStatus status) {

        final Integer unitId = status.getUnitId();

        // The download writes to the unit's absolute file path and starts with the current pause
        // flag.
        ActiveDownload download = new ActiveDownload(status, getUnitFilePath(status));
        download.setPaused(paused);

        Timber.e("DOWNLOAD - STARTING: " + unitId);

         // Progress, completion and errors are observed on the Android main thread, so the status
         // writes they trigger are started from there.
         download.getObservable().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<ActiveDownload.ActiveDownloadProgress>() {
           @Override
           public void onCompleted() {
              Timber.e("DOWNLOAD - Completed: " + String.valueOf(unitId));
              onDownloadComplete(download, unitId);
           }

           @Override
           public void onError(Throwable e) {
              Timber.e(e, "DOWNLOAD - Error: " + String.valueOf(unitId));
              // State 71 goes to onFatalError, which deletes the partial file and saves 41 with
              // progress 0; every other error saves 40.
              if (download.getState().getCode() == 71) {
                  onFatalError(e, status, unitId);
                  return;
              }
              onDownloadError(e, download, status, unitId);
           }

           @Override
           public void onNext(ActiveDownload.ActiveDownloadProgress progress) {
              try {
                  applyProgress(status, progress, download);
              } catch (IllegalStateException error) {
                  Timber.e(error, "Error handling download progress.");
                  download.cancel();
                  removeFinishedDownloads();
                  startQueuedDownloads();
              }
           }
         });

        // Added after subscribing and at the tail; callers that want the download first call
        // moveToFront afterwards.
        activeDownloads.add(download);
        notifyActiveChanged();

        return download;
    }

    private void onFatalError(final Throwable error, final UnitDownloadStatus status, final Integer unitId) {

        File file;

        // If no path can be built from the status, nothing is deleted or saved.
        try {
            file = new File(getUnitFilePath(status));
        } catch (Exception e) {
            Timber.e(e, "Error getting file path from UnitDownloadStatus.");
            return;
        }

        if (file.isDirectory()) {
            FileUtils.deleteRecursively(file);
        } else {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        // Progress resets to 0 because the file is gone; error handling, pruning and refilling
        // wait until the write succeeds.
        saveUnitProgress(unitId, 41, 0, null, null).subscribe(
            result -> {
                handleDownloadError(status, error);
                removeFinishedDownloads();
                startQueuedDownloads();
            },
            throwable -> Timber.e(throwable, "Error setting UnitDownloadStatus info."));

    }

    private void onDownloadError(final Throwable error, final ActiveDownload download,
                                 final UnitDownloadStatus status, final Integer unitId) {

        Integer retryCount = download.getState().getRetryCount();

        // A count of 0 becomes null, which saveUnitProgress treats as leaving that field
        // unchanged.
        Integer realRetryCount = retryCount > 0 ? retryCount : null;

        saveUnitProgress(unitId, 40, realRetryCount, null, null).subscribe(
            result -> {
                handleDownloadError(status, error);
                removeFinishedDownloads();
                startQueuedDownloads();
            },
            throwable -> Timber.e(throwable, "Error setting UnitDownloadStatus info."));
    }

    private void applyProgress(UnitDownloadStatus status, ActiveDownload.ActiveDownloadProgress progress, ActiveDownload download)
            throws IllegalStateException {

        Long fileSize = download.getFileSize();
        int state = progress.getState();
        String url = null;
        int convertedState;

        // Maps the download's state to a stored status code: 10, 30 and 50 become 20, 40 becomes
        // 20 and carries the URL, 80 becomes 21, 60 becomes 50, 61 becomes 51, and anything else
        // becomes 10.
        switch (state) {
            case 10:
            case 30:
                convertedState = 20;
                break;
            case 40:
                url = progress.getUrl();
                convertedState = 20;
                break;
            case 50:
                convertedState = 20;
                break;
            case 80:
                convertedState = 21;
                break;
            case 60:
                convertedState = 50;
                break;
            case 61:
                convertedState = 51;
                break;
            default:
                convertedState = 10;
        }

        // Writes only when a URL arrives with a known file size, or when the code changes before a
        // size has been sent. For example, state 40 with a URL and size 1000 saves code 20 and
        // marks the size as sent, after which code changes alone no longer trigger a write.
        if ((url != null && fileSize != null)
                || (status.getStatus() != convertedState && !download.isSizeSent())) {
            if (fileSize != null) download.setSizeSent(true);

            updateUnitProgress(status.getUnitId(), convertedState, progress.getProgress(), url, fileSize);
        }
    }

    private void updateUnitProgress(final Integer unitId, final int convertedState, Integer progress, String url, Long fileSize) {
        // The write is fire-and-forget; only errors are logged.
        saveUnitProgress(unitId, convertedState, progress, url, fileSize).subscribe(
            result -> {
            },
            throwable -> Timber.e(throwable, "Error setting UnitDownloadStatus progress url and file size."));
    }

    private Observable<Boolean> saveUnitProgress(final Integer unitId, final int convertedState, final Integer progress,
                                                 final String url, final Long fileSize) {
        return contentRepository.executeTransaction(realm -> {
            UnitDownloadStatus status = realm.where(UnitDownloadStatus.class)
                    .equalTo("unitId", unitId).findFirst();
            // When no record exists for the unit, the transaction changes nothing.
            if (status == null) return;

            if (status.getStatus() != convertedState) status.setStatus(convertedState);
            String statusUrl = status.getUrl();
            // The URL is replaced when the stored one is null, even by null, or when a non-null
            // new URL differs; a null url does not clear a stored one.
            if ((url != null && statusUrl != null && !statusUrl.equals(url)) ||
                    statusUrl == null) {
                status.setUrl(url);
            }
            if (progress != null) status.setProgress(progress);
            if (fileSize != null) {
                // 0 clears the stored size to null and null leaves it unchanged;
                // handleDownloadError passes 0L to clear it.
                if (fileSize == 0L) {
                    status.setFileSize(null);
                } else {
                    status.setFileSize(fileSize);
                }
            }
        });
    }

    private Observable<Boolean> setStatusesState(final ArrayList<Integer> statusIds, final int state) {
        // An empty id list returns true without opening a transaction.
        if (statusIds.size() == 0) return Observable.just(true);
        return contentRepository.executeTransaction(realm -> writeStatusesState(statusIds, state, realm));
    }

    private void applyStatusesState(ArrayList<Integer> statusIds, int state) {
        // Fire-and-forget wrapper; only errors are logged.
        setStatusesState(statusIds, state).subscribe(
            result -> {
            },
            throwable -> Timber.e(throwable, "Error setting UnitDownloadStatuses"));
    }

    private void markStatuses(ArrayList<UnitDownloadStatus> statuses, int state) {
        Realm realm = contentRepository.getRealm();
        // The statuses are updated in place and committed synchronously, so they must belong to
        // this same Realm.
        realm.beginTransaction();
        for(UnitDownloadStatus status: statuses) {
            status.setStatus(state);
        }
        realm.commitTransaction();
    }

    private void beginPauseAll(int relieved) {
        // A relieved count below 1 does nothing.
        if (relieved < 1) return;
        // The flag is raised before the empty check and cleared on both success and error, so
        // startQueuedDownloads is blocked only while a pause is in flight.
        pausing.set(true);
        if (activeDownloads.size() < 1) {
            pausing.set(false);
            return;
        }
        pauseDownloads(relieved).subscribe(
                result -> {
                    pausing.set(false);
                    Timber.e("allDownloads size: " + allDownloads.size() + " activeDownloads size: " + activeDownloads.size());
                },
                throwable -> {
                    pausing.set(false);
                    Timber.e(throwable, "Error pausing active downloads.");
                });
    }

    private Observable<Boolean> pauseDownloads(final int relieved) {
        // Takes a snapshot of the active statuses first so that the removed downloads' records can
        // be found and set to 30.
        return queryActiveStatuses().flatMap(statuses -> pauseOldestDownloads(relieved, statuses));
    }

    private Observable pauseOldestDownloads(int relieved, RealmResults<UnitDownloadStatus> statuses) {
        // Walks from the tail, cancelling and removing up to relieved downloads; the iterator
        // works on a snapshot, so removing entries does not disturb it.
        ListIterator<ActiveDownload> iterator = activeDownloads.listIterator(activeDownloads.size());
        ArrayList<Integer> pausedIds = new ArrayList<Integer>();
        int i = 0;
        while (iterator.hasPrevious()) {
            ActiveDownload download = iterator.previous();
            download.cancel();
            activeDownloads.remove(download);
            notifyActiveChanged();
            for(UnitDownloadStatus status: statuses) {
                // Statuses already at 30 are not rewritten; every other status belonging to a
                // removed download is collected to be set to 30.
                if (status.getStatus() == 30 || !status.getUnitId().equals(download.getUnitId())) continue;
                pausedIds.add(status.getUnitId());
            }

            i++;
            // With relieved equal to the list size, as in stopAll and halt, every download is
            // stopped.
            if (i == relieved) break;
        }
        return setStatusesState(pausedIds, 30);
    }

    private void removeStaleDownloads(List<UnitDownloadStatus> queued) {
        // Any active download whose unit is not in the queued list is cancelled and removed.
        if (activeDownloads.size() < 1) return;
        for (ActiveDownload download : activeDownloads) {
            boolean found = false;
            for (UnitDownloadStatus status : queued) {
                if (!status.getUnitId().equals(download.getUnitId())) continue;
                found = true;
                break;
            }
            if (!found) {
                download.cancel();
                activeDownloads.remove(download);
                notifyActiveChanged();
            }
        }
    }

    private void setConcurrencyLimit(int concurrencyLimit, boolean start) {
        this.concurrencyLimit = concurrencyLimit;
        // With start false only the value changes; setCourseAndLimit relies on this before its
        // subscriptions exist.
        if (start) startQueuedDownloads();
    }

    /* PRIVATE: utils */

    private ArrayList<UnitDownloadStatus> filterUnfinished(List<UnitDownloadStatus> statuses) {
        ArrayList<UnitDownloadStatus> filtered = new ArrayList<>();
        for (UnitDownloadStatus status: statuses) {
            // Complete statuses are dropped and the order of the rest is kept.
            if (status.isComplete()) continue;
            filtered.add(status);
        }
        return filtered;
    }

    private ArrayList<CourseUnit> filterDownloadable(List<CourseUnit> units) {
        ArrayList<CourseUnit> filtered = new ArrayList<>();
        for(CourseUnit unit: units) {
            // Restricted units are dropped and the order of the rest is kept.
            if (!unit.isRestricted()) filtered.add(unit);
        }
        return filtered;
    }

    private Observable<UnitDownloadStatus> getUnitStatuses(final Course course, final CourseUnit unit) {
        // Each list of stored statuses for the unit is mapped to one status, created or updated as
        // needed.
        return contentRepository.getUnitDownloads(unit.getId()).flatMap(
            statuses -> ensureUnitStatus(course, unit, statuses));
    }

    private Observable ensureUnitStatus(final Course course, final CourseUnit unit, RealmResults<UnitDownloadStatus> statuses) {

        // No record yet: one is created with list index 0 and the next priority, inserted, and the
        // unmanaged object is emitted.
        if (statuses.size() < 1) {
            final UnitDownloadStatus status = createUnitStatus(course, unit, 0);
            return contentRepository.executeTransaction(realm -> realm.insertOrUpdate(status))
                    .map(result -> status);
        }

        // Only the first record for the unit is used.
        final UnitDownloadStatus status = statuses.get(0);
        String existingFileId = status.getFileId();
        String newFileId = null;
        // Any exception while reading the unit's file id leaves newFileId null, so the stored id
        // is kept.
        try {
            newFileId = unit.getFile().getFileId();
        } catch (Exception e) {
            Timber.e("File id is not available");
        }

        // A changed file id is stored and the same status is emitted; the download itself is not
        // reset here.
        if (newFileId != null && !newFileId.equals(existingFileId)) {
            return updateFileId(newFileId, unit.getId()).map(result -> status);
        } else {
            return Observable.just(statuses.get(0));
        }
    }

    private Observable<Boolean> updateFileId(final String fileId, final Integer unitId) {
        return contentRepository.executeTransaction(realm -> {
            RealmResults<UnitDownloadStatus> statuses = realm.where(UnitDownloadStatus.class)
                    .equalTo("unitId", unitId)
                    .findAll();
            // When no record exists for the unit, nothing is written.
            if (statuses.size() < 1) return;
            statuses.get(0).setFileId(fileId);
        });
    }

    private void handleDownloadError(final UnitDownloadStatus status, Throwable error) {

        Class errorClass = error.getClass();

        // Classes are compared exactly, so subclasses of these exceptions fall through to the
        // generic branch.
        if (errorClass.equals(DownloadCancelledException.class)) {

            Timber.i("Download cancelled.");

        } else if (errorClass.equals(HttpDownloadException.class)) {

            Response response = ((HttpDownloadException) error).getResponse();
            if (response == null) return;

            // On HTTP 416 the partial file is deleted, progress goes to 0 and the stored size is
            // cleared with 0L while the status code is kept, so the next attempt starts from an
            // empty file.
            if (response.code() == 416) {

                if (status != null) {
                    File outputFile = new File(getUnitFilePath(status));
                    outputFile.delete();
                    updateUnitProgress(status.getUnitId(), status.getStatus(), 0, null, 0L);
                }

                Timber.i("Invalid HTTP range error. Deleting unit file to retry.");

            }

        } else {
            Timber.e(error, "Error downloading unit content.");
        }
    }

    private static String getStorageFolderName() {
        return "unit-content";
    }

    private UnitDownloadStatus createUnitStatus(Course course, CourseUnit unit, int index) {
        UnitDownloadStatus status = new UnitDownloadStatus();
        status.setUnitId(unit.getId());
        status.setSupportsDownloadableContent(unit.getSupportsDownloadableContent());
        status.setFileSize(unit.getFileSize());
        status.setUrl(unit.getUrl());
        status.setCourseId(course.getId());
        status.setCourseName(course.getName());

        status.setCourseName(unit.getCourseName());
        // The folder name is read after the course name is set; with a folder named F and unit 12
        // the relative path becomes F/12.
        String folder = status.getFolderName() + File.separator;

        status.setFilePath(folder + status.getUnitId());
        status.setProgress(0);
        status.setStatus(0);
        status.setListIndex(index);
        // Each new status takes the next priority, so statuses created together keep the order of
        // their units.
        status.setPriority(queuePosition);

        try {
            status.setFileId(unit.getFile().getFileId());
        } catch (Exception e) {
            Timber.e("File id not available.");
            status.setFileId(null);
        }

        queuePosition++;

        String unitFilePath = getUnitFilePath(status);
        String courseFolderPath = getDownloadDirectory() + File.separator + folder;

        // Creates the course folder, which is the unit file's parent, before id.json is written
        // into it.
        ensureParentDir(unitFilePath);
        // id.json in the course's folder holds the course title and is rewritten for every status
        // created. Write failures are only printed.
        writeIdJson(courseFolderPath + "id.json", course);
        return status;
    }

    private void writeIdJson(String path, Course course) {

        // The file holds a single JSON object with the course name and replaces any earlier
        // content.
        JSONObject idJson = new JSONObject();

        try {
            idJson.put("name", course.getName());
            try (FileWriter fw = new FileWriter(path)) {
                fw.write(idJson.toString());
                fw.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ensureParentDir(String unitFilePath) {
        File unitFile = new File(unitFilePath);
        File parentDir = unitFile.getParentFile();
        // Creates every missing ancestor of the unit file.
        if (!parentDir.exists()) parentDir.mkdirs();
    }

    private Observable<Boolean> createMissingStatuses(final Course course, List<CourseUnit> units,
                                                      final List<UnitDownloadStatus> statuses) {

        final ArrayList<UnitDownloadStatus> missing = new ArrayList<>();

        // i is the unit's position in the given list and becomes the new status's list index: for
        // units [5,6,7] with only 6 stored, statuses for 5 and 7 are created with indexes 0 and 2.
        int i = 0;
        for(CourseUnit unit: units) {
            Integer unitId = unit.getId();
            boolean found = false;
            for(UnitDownloadStatus status: statuses) {
                if (!unitId.equals(status.getUnitId())) continue;
                found = true;
                break;
            }

            if (!found) {
                UnitDownloadStatus status = createUnitStatus(course, unit, i);
                // Appending to statuses means a unit id that appears twice in units gets only one
                // new status.
                statuses.add(status);
                missing.add(status);
            }

            i++;
        }

        // false tells enqueueFiltered that nothing was created, which ends its recursion.
        if (missing.size() < 1) {
            return Observable.just(false);
        }

        return contentRepository.executeTransaction(realm -> realm.insertOrUpdate(missing))
                .flatMap(result -> Observable.just(true));
    }

    private void assignQueuePositions(List<Integer> unitIds, Realm realm) {
        RealmQuery<UnitDownloadStatus> sorted = realm.where(UnitDownloadStatus.class);
        contentRepository.addInClause(sorted, "unitId", unitIds);

        // Sorted by supportsDownloadableContent, then orderWithinCourse, both descending.
        RealmResults<UnitDownloadStatus> pageQueue = sorted.findAllSorted(
                                                new String[]{"supportsDownloadableContent", "orderWithinCourse"},
                                                new Sort[]{Sort.DESCENDING, Sort.DESCENDING});

        // Each status gets the next priority in sorted order: with queuePosition at 12, three
        // units get 12, 13 and 14. Codes 0 and 40, and 51 when not paused, become 10; other codes
        // are kept.
        for(UnitDownloadStatus status: pageQueue) {
            status.setPriority(queuePosition);
            int code = status.getStatus();
            if (code == 0 || code == 40
                    || (code == 51 && !paused)) {
                status.setStatus(10);
            }
            queuePosition++;
        }
    }

    private void writeStatusesState(ArrayList<Integer> statusIds, int state, Realm realm) {
        RealmQuery<UnitDownloadStatus> query = realm.where(UnitDownloadStatus.class);
        contentRepository.addInClause(query, "unitId", statusIds);
        // Every stored status whose unit id is in the list is set to the given code inside the
        // caller's transaction.
        RealmResults<UnitDownloadStatus> statuses = query.findAll();
        for(UnitDownloadStatus status: statuses) {
            status.setStatus(state);
        }
    }

    private void reorderQueue(final List<Integer> queued) {
        // Fire-and-forget, so callers get no completion or error signal.
        contentRepository.executeTransactionFireAndForget(realm -> assignQueuePositions(queued, realm));
    }

}

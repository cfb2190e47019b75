/*
 * Runs the app's own LmsDataManager, DataRepository and RealmDatabase against an LmsServer started
 * fresh for each test, whose address setUp puts into the session's domain. Each test calls the
 * manager or the repository, waits on the main looper through the AppTesting helpers, and checks
 * what was emitted and the state left on the server or in the Realm store. Many tests stop the
 * server midway to check that data is served from the store, that failures count as network
 * errors, or that updates are queued.
 */
package com.ixnolor.android.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixnolor.android.AppComponent;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.model.api.LastViewedUnitUpdate;
import com.ixnolor.android.data.model.api.TestResult;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseProgress;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.LastViewedUnit;
import com.ixnolor.android.data.model.entity.SearchResult;
import com.ixnolor.android.data.model.entity.UnitProgress;
import com.ixnolor.android.data.model.entity.UnitUpdateResult;
import com.ixnolor.android.data.model.response.UploadResponse;
import com.ixnolor.android.util.network.NetworkErrors;
import com.ixnolor.lmsserver.LmsServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixnolor.android.AppTesting.await;
import static com.ixnolor.android.AppTesting.awaitError;
import static com.ixnolor.android.AppTesting.run;
import static com.ixnolor.android.AppTesting.startServer;
import static com.ixnolor.android.AppTesting.waitFor;

@RunWith(RobolectricTestRunner.class)
public class LmsDataManagerRemoteTest {

    private LmsServer server;
    private DataRepository remote;
    private RealmDatabase local;
    private LmsDataManager manager;

    @Before
    public void setUp() throws Exception {
        // The app's own graph, pointed at the stand-in through the session's domain.
        server = startServer(null);
        // All three come from the one application component, read after the domain is set.
        AppComponent app = MainApplication.getInstance().getAppComponent();
        remote = app.dataRepository();
        local = app.syncSource();
        manager = app.lmsDataManager();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void courseListIsFetchedThenServedFromStore() {
        // The first call reads three courses from the server. After stop, the second can only come
        // from the store, and it must have the same count and first name.
        assertEquals(3, await(manager.getCourseList()).size());
        server.stop();
        List<Course> stored = await(manager.getCourseList());
        assertEquals("Workplace safety", stored.get(0).getName());
        assertEquals(3, stored.size());
    }

    @Test
    public void courseUnitsAreMergedKeepingStoredUnits() {
        assertEquals(6, await(manager.getCourseWithUnits(1, true)).getUnits().size());
        server.updateUnit(101, "name", "Welcome back");
        server.removeUnit(1, 102);
        server.updateUnit(103, "id", 106);

        // With false, the test expects "Welcome" at index 1 instead of the server's "Welcome
        // back", and unit 102 gone from the store. The unit the server moved from 103 to 106 must
        // be stored under 106 and listed last.
        Course merged = await(manager.getCourseWithUnits(1, false));
        assertEquals("Welcome", merged.getUnits().get(1).getName());
        assertNull(local.getRealm().where(CourseUnit.class).equalTo("id", 102).findFirst());
        assertEquals("Fire drill", await(local.getUnitById(106)).getName());
        assertEquals(106, merged.getUnits().get(merged.getUnits().size() - 1).getId());
    }

    @Test
    public void courseFetchFailsAsNetworkErrorWithStoredCopyKept() {
        await(manager.getCourseWithUnits(1, true));
        server.stop();
        // With the server down, the refetch fails and isNetworkError must accept the error.
        // getCourse still reads all six units from the copy stored by the first fetch.
        assertTrue(NetworkErrors.isNetworkError(awaitError(manager.getCourseWithUnits(1, false))));
        assertEquals(6, await(manager.getCourse(1)).getUnits().size());
    }

    @Test
    public void pendingUnitIsRefreshedAfterCourseReset() {
        await(manager.getCourseWithUnits(2, true));
        // Fetching course 2 first stores unit 202. updateUnit must then return it not pending sync
        // and with a null status, and the server must have logged an action for course 2.
        CourseUnit unit = await(manager.updateUnit(2, 202));
        assertFalse(unit.isPendingSync());
        assertNull(unit.getStatus());
        assertEquals(2, server.getCourseActions().get(0).get("course").getAsInt());
    }

    @Test
    public void failedRefreshOfUncachedUnitIsAnError() {
        await(manager.getCourseWithUnits(2, true));
        server.stop();
        // Only the course was fetched, never unit 202 itself, so with the server down getUnit must
        // fail as a network error.
        assertTrue(NetworkErrors.isNetworkError(awaitError(manager.getUnit(2, 202))));
    }

    @Test
    public void cachedUnitIsServedWhenRefreshFails() {
        await(manager.getCourseWithUnits(1, true));
        // This call, made while the server is up, is what lets the later one answer from the
        // store.
        await(manager.getUnit(1, 101));
        server.stop();
        assertEquals("Welcome", await(manager.getUnit(1, 101)).getName());
    }

    @Test
    public void progressGoesToServer() {
        // The server must record 102 as completed and one attempt for the failed 105, and a fresh
        // fetch shows that status at index 2.
        Map<String, TestResult> results = await(manager.submitUnits(progress(102, "completed", 105, "failed")));
        assertEquals(2, results.size());
        assertEquals("completed", server.getUnit(102).get("status").getAsString());
        assertEquals(1, server.getUnit(105).get("attempts").getAsInt());
        assertEquals("completed", await(manager.getCourseWithUnits(1, true)).getUnits().get(2).getStatus());
    }

    @Test
    public void progressIsAppliedLocallyAndQueuedWhenServerIsDown() {
        await(manager.getCourseWithUnits(1, true));
        server.stop();
        Map<String, TestResult> results = await(manager.submitUnits(progress(102, "completed", 105, "failed")));
        assertEquals(2, results.size());
        assertEquals("completed", await(local.getUnitById(102)).getStatus());
        assertEquals(1, await(local.getUnitById(105)).getAttempts());
        // These tests expect getLastSyncTime to equal the number of queued updates: 2 here after
        // two offline submissions, 1 with one queued, and 0 once all are sent.
        assertEquals(2, manager.getLastSyncTime());
    }

    @Test
    public void unitUpdatesGoInBatches() {
        // Three updates are stored locally first. With 2 per call, the first submit reports one
        // still pending.
        await(local.saveUnitProgress(progress(102, "completed", 105, "failed", 201, "completed")));
        UnitUpdateResult first = await(manager.submitUnitUpdates(2, false));
        assertEquals(1, first.getPendingCount());
        // The test only runs the looper here, so the last update must go out without another call
        // before the server holds all three.
        waitFor(() -> manager.getLastSyncTime() == 0);
        assertEquals(3, server.getProgress().size());
    }

    @Test
    public void unitUpdatesStayQueuedWhenServerIsDown() {
        await(local.saveUnitProgress(progress(102, "completed")));
        server.stop();
        UnitUpdateResult result = await(manager.submitUnitUpdates(2, false));
        // A failed send reports CANNOT_SUBMIT_TO_SERVER and leaves the single update queued.
        assertEquals(UnitUpdateResult.UnitUpdateStatus.CANNOT_SUBMIT_TO_SERVER, result.getStatus());
        assertEquals(1, manager.getLastSyncTime());
    }

    @Test
    public void lastViewedUnitsGoToServerOrStayQueued() throws Exception {
        await(manager.getCourseWithUnits(1, true));
        // While the server is up, unit 102 reaches the server at once.
        List<LastViewedUnitUpdate> sent = await(manager.submitLastViewedUnits(viewed(1, 102)));
        assertEquals(Integer.valueOf(102), sent.get(0).getUnitId());
        assertEquals(102, server.getCourse(1).get("lastViewedUnitId").getAsInt());

        server.stop();
        // Offline, 103 is only stored locally, yet getCourse reads it. After the same server
        // restarts, submitCourseUpdates must deliver it.
        await(manager.submitLastViewedUnits(viewed(1, 103)));
        assertEquals(Integer.valueOf(103), await(manager.getCourse(1)).getLastViewedUnitId());
        server.start();
        await(manager.submitCourseUpdates(0, false));
        assertEquals(103, server.getCourse(1).get("lastViewedUnitId").getAsInt());
    }

    @Test
    public void termsAreReadAndAccepted() {
        // The terms text is read through getUnitUpdates and accepted through getCourseUpdates,
        // which must also mark the acceptance on the server.
        assertTrue(await(manager.getUnitUpdates()).getContent().contains("Terms of use"));
        assertTrue(await(manager.getCourseUpdates()).isAccepted());
        assertTrue(server.isTermsAccepted());
    }

    @Test
    public void userIsSyncedIntoStore() {
        // syncUnits must emit an object with id 7, after which getCachedUnits holds exactly one
        // entry.
        assertEquals(Integer.valueOf(7), await(manager.syncUnits()).getId());
        assertEquals(1, await(manager.getCachedUnits()).size());
    }

    @Test
    public void courseSearchFiltersByQuery() {
        // Null arguments apply no filter. The expected sizes are 2 with none, 2 for (1, "fire",
        // null) and 1 for (null, null, 2).
        List<SearchResult> all = await(manager.searchCourses(null, null, null));
        List<SearchResult> fire = await(manager.searchCourses(1, "fire", null));
        List<SearchResult> page2 = await(manager.searchCourses(null, null, 2));
        assertEquals(Arrays.asList(2, 2, 1), Arrays.asList(all.size(), fire.size(), page2.size()));
    }

    @Test
    public void userCoursesEventsCategoriesAndTags() {
        assertEquals(2, await(manager.getUserCourses()).size());
        assertEquals(2, await(manager.getUserEvents(7)).size());
        // User 8 makes the call fail, but with an error that isNetworkError rejects.
        assertFalse(NetworkErrors.isNetworkError(awaitError(manager.getUserEvents(8))));
        assertEquals(2, await(manager.getCourseGroups()).size());
        assertEquals(3, await(manager.getUnitTopics()).size());
    }

    @Test
    public void courseActionRefusalMapsToFalse() {
        // A refused action emits false instead of an error. Both calls still reach the server,
        // which logs two course actions.
        assertTrue(await(remote.submitComment(1, "Clear and short")));
        assertFalse(await(remote.submitRating(1, 9)));
        assertEquals(2, server.getCourseActions().size());
        await(remote.setCourseFlag(1, true));
        assertTrue(server.getCourse(1).get("flagged").getAsBoolean());
    }

    @Test
    public void sharedFilesAndSearchItemsComeByCourseAndQuery() {
        assertEquals("Safety handbook.pdf", await(remote.loadLessons(1)).get(0).getName());
        assertEquals("Fire drill", await(remote.loadLessonsByKey("fire")).get(0).getName());
        assertFalse(NetworkErrors.isNetworkError(awaitError(remote.loadLessons(9))));
    }

    @Test
    public void unitWithRetryAdjustsTheCoursesProgressAndEmitsTheUnit() {
        await(manager.getCourseWithUnits(1, true));
        // Seeds a CourseProgress with progress 3 for course 1, parsed by Gson and written inside a
        // transaction. getUnitWithRetry with true must raise it to 4.
        local.getRealm().executeTransaction(realm -> realm.copyToRealmOrUpdate(
                new Gson().fromJson("{\"id\":1,\"progress\":3,\"units\":[]}", CourseProgress.class)));

        assertEquals("Safety walk-through", await(manager.getUnitWithRetry(1, 102, true)).getName());
        assertEquals(4, (int) local.getRealm().where(CourseProgress.class).equalTo("id", 1).findFirst().getProgress());
        // A course with no stored progress fails the adjustment, which gives a single null.
        assertNull(await(manager.getUnitWithRetry(2, 202, true)));
    }

    @Test
    public void attachmentIsUploaded() throws Exception {
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "fire exits".getBytes("UTF-8"));
        // awaitAll is used because the upload emits several responses. Only the last must report
        // success, and the server must hold the exact bytes.
        List<UploadResponse> emitted = awaitAll(remote.uploadAttachment(file, "document"));
        assertTrue(emitted.get(emitted.size() - 1).isSuccess());
        assertEquals("fire exits", new String(server.getUploads().get(0).content, "UTF-8"));
        // An attachment type of "program" is refused with an error naming the unsupported type.
        assertTrue(awaitError(remote.uploadAttachment(file, "program")).getMessage().contains("Unsupported attachment type"));

        // A success status with a body that is not JSON reaches the subscriber as an error.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port. Every path answers with status 200 and an HTML
        // body, and the length 0 makes that body chunked.
        busy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>Busy</html>".getBytes("UTF-8"));
            exchange.close();
        });
        busy.start();
        MainApplication.getInstance().getAppComponent().sessionManager().setDomain("http://127.0.0.1:" + busy.getAddress().getPort());
        assertTrue(awaitError(remote.uploadAttachment(file, "document")) instanceof JsonParseException);
        busy.stop(0);
    }

    /**
     * Takes pairs of unit id and status, such as (102, "completed", 105, "failed"), and builds one
     * UnitProgress per pair. An odd count or an id that is not an Integer throws.
     */
    private static ArrayList<UnitProgress> progress(Object... unitsAndStatuses) {
        ArrayList<UnitProgress> list = new ArrayList<>();
        for (int i = 0; i < unitsAndStatuses.length; i += 2) {
            UnitProgress progress = new UnitProgress();
            progress.setUnitId((Integer) unitsAndStatuses[i]);
            progress.setStatus((String) unitsAndStatuses[i + 1]);
            list.add(progress);
        }
        return list;
    }

    private static List<LastViewedUnit> viewed(int courseId, int unitId) {
        return Collections.singletonList(new LastViewedUnit(courseId, unitId, 1700000000L));
    }

    /**
     * Waits for the end instead of the first value, and fails unless the stream completed without
     * errors. It then returns every value emitted.
     */
    private static <T> List<T> awaitAll(Observable<T> observable) {
        TestSubscriber<T> subscriber = run(observable, true);
        subscriber.assertNoErrors();
        subscriber.assertCompleted();
        return subscriber.getOnNextEvents();
    }
}

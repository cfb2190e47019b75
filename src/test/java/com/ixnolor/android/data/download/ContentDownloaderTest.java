/*
 * Runs ContentDownloader from the app component against an LmsServer that each test starts and
 * stops. The session domain is set to the server URL first. Progress is observed through
 * UnitDownloadStatus rows in the store and through the unit folders under the download directory.
 * The tests wait until given status values are reached, or block on observables with await,
 * instead of sleeping for fixed times. Some tests bind a local socket that never answers, so a
 * download stays running long enough to be deleted or displaced.
 */
package com.ixnolor.android.data.download;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixnolor.android.AppComponent;
import com.ixnolor.android.AppTesting;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.R;
import com.ixnolor.android.data.database.RealmDatabase;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.ui.course.CourseActivity;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import static com.ixnolor.android.AppTesting.await;
import static com.ixnolor.android.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloaderTest {

    private LmsServer server;
    private AppComponent app;
    private RealmDatabase store;
    private ContentDownloader downloader;

    @Before
    public void setUp() throws Exception {
        server = new LmsServer();
        // Course 1 gets a second downloadable unit.
        JsonObject unit = server.getUnit(103);
        // Unit 103's JSON is given id 106 and a new name and then put into course 1, so the course
        // has two downloadable units.
        unit.addProperty("id", 106);
        unit.addProperty("name", "Evacuation plan");
        server.putUnit(1, unit);
        server.start();
        app = MainApplication.getInstance().getAppComponent();
        app.sessionManager().setDomain(server.getUrl());
        store = app.syncSource();
        downloader = app.getContentDownloader();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadButtonUnpacksEachDownloadableUnitInCourseOrderAndLeavesThemOnASecondPress() {
        // The screen shows the stored course on its first resume.
        await(app.lmsDataManager().getCourseWithUnits(1, true));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class).putExtra("course_id", 1);
        CourseActivity screen = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        // The download button is pressed only after a unit title is on screen, so the screen has
        // its course.
        assertTrue(waitFor(() -> screen.findViewById(R.id.unit_title) != null));

        screen.findViewById(R.id.button_download).performClick();
        // After one press, both units reach status 50.
        assertTrue(waitFor(() -> status(103) == 50 && status(106) == 50));
        // One at a time (limit 1), the first unit of the course first.
        assertEquals(Arrays.asList(103, 106), server.getContentRequests());
        // Each unit's content is unpacked into the download directory, under the course id and
        // then the unit id.
        assertTrue(new File(unitFolder(1, 103), "imsmanifest.xml").isFile());
        assertTrue(new File(unitFolder(1, 106), "index.html").isFile());
        // Every unit of the course gets a status, so the screen's count reaches all seven.
        TextView count = (TextView) ((ViewGroup) screen.findViewById(R.id.progress_view)).getChildAt(1);
        assertTrue(waitFor(() -> count.getText().toString().equals("7/7")));

        // A second press sends no new content request, and unit 103 stays at 50.
        screen.findViewById(R.id.button_download).performClick();
        AppTesting.settle(1000);
        assertEquals(Arrays.asList(103, 106), server.getContentRequests());
        assertEquals(50, status(103));
    }

    @Test
    public void pausedDownloadsWaitAndGoOnAfterResume() {
        Course course = await(app.lmsDataManager().getCourseWithUnits(1, true));
        // Units enqueued while paused reach status 51, but nothing is unpacked until resume.
        downloader.pause();
        downloader.enqueueUnits(course, course.getUnits());
        assertTrue(waitFor(() -> status(103) == 51 && status(106) == 51));
        assertFalse(new File(unitFolder(1, 103), "imsmanifest.xml").exists());

        downloader.resume();
        assertTrue(waitFor(() -> status(103) == 50 && status(106) == 50));
        assertTrue(new File(unitFolder(1, 103), "imsmanifest.xml").isFile());
    }

    @Test
    public void deletingCourseContentCancelsItsRunningDownload() throws Exception {
        // No one ever answers on this socket, so the download of unit 301 stays running until it
        // is cancelled. try-with-resources closes the socket afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            server.updateUnit(301, "url", "http://127.0.0.1:" + silent.getLocalPort() + "/content");
            Course course = await(app.lmsDataManager().getCourseWithUnits(3, true));
            downloader.enqueueUnits(course, course.getUnits());
            assertTrue(waitFor(() -> downloader.getActiveDownload(301) != null));
            ActiveDownload running = downloader.getActiveDownload(301);

            // Deleting course 3's content moves the running download to state code 20 and empties
            // the active list. It also removes the status row for 301, the stored course and the
            // course folder.
            downloader.deleteCourseContent(3);
            assertTrue(waitFor(() -> running.getState().getCode() == 20 && downloader.getActiveDownloads().isEmpty()));
            assertEquals(-1, status(301));
            assertNull(store.getRealm().where(Course.class).equalTo("id", 3).findFirst());
            assertFalse(unitFolder(3, 301).getParentFile().exists());
        }
    }

    @Test
    public void startingAUnitPausesOnlyTheRelievedDownload() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/content";
            server.updateUnit(301, "url", url);
            server.updateUnit(302, "supportsDownloadableContent", true);
            server.updateUnit(302, "url", url);
            Course course = await(app.lmsDataManager().getCourseWithUnits(3, true));
            downloader.enqueueUnits(course, course.getUnits().subList(0, 1));
            assertTrue(waitFor(() -> downloader.getActiveDownload(301) != null));

            // With a limit of 1, the unit started by hand takes the slot: the next pass relieves only 301.
            await(downloader.downloadUnit(course, course.getUnits().get(1)));
            // All units are enqueued again while 302 holds the slot. After things settle, 302 is
            // still the one active download and has status 20.
            downloader.enqueueUnits(course, course.getUnits());
            assertTrue(waitFor(() -> downloader.getActiveDownloads().size() == 1));
            AppTesting.settle(300);
            assertEquals(302, (int) downloader.getActiveDownloads().get(0).getUnitId());
            assertEquals(20, status(302));
        }
    }

    @Test
    public void serverErrorFailsOnlyThatUnit() {
        // The server answers unit 106's content with HTTP 500, yet 103 still reaches 50. Unit 106
        // gets 41 and no folder.
        server.failContent(106, 500);
        Course course = await(app.lmsDataManager().getCourseWithUnits(1, true));
        downloader.enqueueUnits(course, course.getUnits());
        assertTrue(waitFor(() -> status(103) == 50 && status(106) == 41));
        assertFalse(unitFolder(1, 106).exists());
    }

    @Test
    public void restrictedUnitsAreNotDownloaded() {
        // Unit 106 is marked restricted. downloadUnit on the unit at index 6 yields null, and 106
        // gets neither a status row nor a folder, while 103 downloads as usual.
        server.updateUnit(106, "restricted", true);
        Course course = await(app.lmsDataManager().getCourseWithUnits(1, true));
        downloader.enqueueUnits(course, course.getUnits());
        assertNull(await(downloader.downloadUnit(course, course.getUnits().get(6))));
        assertTrue(waitFor(() -> status(103) == 50));
        assertEquals(-1, status(106));
        assertFalse(unitFolder(1, 106).exists());
    }

    /**
     * Reads a unit's stored download status straight from Realm. It returns -1 when the unit has
     * no row, so "never tracked" can be told apart from any real status.
     */
    private int status(int unitId) {
        UnitDownloadStatus status = store.getRealm().where(UnitDownloadStatus.class).equalTo("unitId", unitId).findFirst();
        return status == null ? -1 : status.getStatus();
    }

    /**
     * Builds the folder of a unit's unpacked content: the download directory, then the course id,
     * then the unit id.
     */
    private static File unitFolder(int courseId, int unitId) {
        return new File(ContentDownloader.getDownloadDirectory(), courseId + File.separator + unitId);
    }
}

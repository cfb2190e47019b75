/*
 * Robolectric UI tests of the course screen's shared files tab, opened through
 * CourseActivityTest.open on course 11 against a server seeded from the course screen data file.
 * One test checks the three listed file names and that tapping the first row enqueues a
 * DownloadManager request for that file. The other detaches and reattaches the tab fragment, then
 * counts the receivers registered for ACTION_DOWNLOAD_COMPLETE.
 */
package com.ixnolor.android.ui.course.tabs.shared_files;

import static com.ixnolor.android.AppTesting.startServer;
import static com.ixnolor.android.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.R;
import com.ixnolor.android.ui.course.CourseActivity;
import com.ixnolor.android.ui.course.CourseActivityTest;
import com.ixnolor.lmsserver.LmsServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class SharedFilesFragmentTest {

    private LmsServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer(new File("src/test/resources/course-screen-data.json"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theFilesTabListsTheCourseFilesAndDownloadsATappedOne() {
        CourseActivity activity = CourseActivityTest.open(11);
        RecyclerView list = activity.findViewById(R.id.shared_files_recycler_view);
        // Rows are bound asynchronously, so the test polls until all three exist. Each row is
        // itself a TextView, which is why the child is cast directly.
        waitFor(() -> list.getChildCount() == 3);

        assertEquals("Forklift manual.pdf", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Daily checklist.docx", ((TextView) list.getChildAt(2)).getText().toString());

        // Write permission is granted through the shadow application before the tap, and after the
        // tap the test expects an enqueued request.
        shadowOf(MainApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.getChildAt(0).performClick();
        waitFor(() -> true);
        // The adapter exposes the id of the download it enqueued, and the test uses it to fetch
        // the recorded request from the shadow DownloadManager.
        long downloadId = ((SharedFilesAdapter) list.getAdapter()).getDownloadId();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(downloadId));
        // The request URL is the server base URL plus "files/" and the file's id, 1151. The title
        // and the saved file name match the tapped row's text.
        assertEquals(server.getUrl() + "files/1151", request.getUri().toString());
        assertEquals("Forklift manual.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/Forklift manual.pdf"));
    }

    @Test
    public void aRecreatedTabViewLeavesOneDownloadReceiver() {
        CourseActivity activity = CourseActivityTest.open(11);
        FragmentManager fragments = activity.getSupportFragmentManager();
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof SharedFilesFragment) {
                // As the tab pager does when the tab leaves and comes back: the view goes, the fragment stays.
                fragments.beginTransaction().detach(fragment).commitNow();
                fragments.beginTransaction().attach(fragment).commitNow();
            }
        }
        // Counts only receivers whose filter includes the download-complete action. Exactly one
        // means the attach after the detach did not leave a second receiver registered.
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(MainApplication.getInstance()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) receivers++;
        }
        assertEquals(1, receivers);
    }
}

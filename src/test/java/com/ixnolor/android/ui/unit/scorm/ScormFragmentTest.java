/*
 * Follows one SCORM unit from launch to commit and back. The test writes a manifest whose sco
 * resource points to sco/index.html into folder 103 and records a UnitDownloadStatus for unit 103,
 * so the unit screen loads the page and its starting data into the web view. It calls commit on
 * the page's JSInterface bridge the way page script would. It then checks the progress sent to the
 * server, the unit's new status and the hidden unit container. Storing the course again and
 * reopening the unit shows the committed values in the page's starting data.
 */
package com.ixnolor.android.ui.unit.scorm;

import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.ixnolor.android.AppTesting;
import com.ixnolor.android.R;
import com.ixnolor.android.data.download.ContentDownloader;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.ui.unit.UnitActivity;
import com.ixnolor.android.ui.unit.UnitScreen;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScormFragmentTest {

    private LmsServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aCommitFromThePageIsSubmittedClosesTheUnitAndComesBackOnReopening() throws Exception {
        server = AppTesting.startServer(null);
        UnitScreen.storeCourse(1);
        // The folder is named 103, the same value the UnitDownloadStatus below stores as its file
        // path.
        File folder = new File(ContentDownloader.getDownloadDirectory(), "103");
        folder.mkdirs();
        Files.write(new File(folder, "imsmanifest.xml").toPath(),
                "<resources><resource adlcp:scormtype=\"sco\" href=\"sco/index.html\"></resource></resources>".getBytes());
        // copyToRealmOrUpdate inserts the row, or overwrites one that has the same primary key.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            UnitDownloadStatus download = new UnitDownloadStatus();
            download.setUnitId(103);
            download.setFilePath("103");
            realm.copyToRealmOrUpdate(download);
        });
        UnitActivity activity = UnitScreen.open(1, 103);
        WebView page = activity.findViewById(R.id.webview);
        // Before any commit the page starts a fresh attempt: status not attempted and zero total
        // time.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("\"lesson_status\":\"not attempted\",\n    \"total_time\":0,"));

        // The shadow returns the object registered under that name; its class is not visible here,
        // so commit is found by reflection and called with a JSON string.
        Object bridge = shadowOf(page).getJavascriptInterface("JSInterface");
        Method commit = bridge.getClass().getMethod("commit", String.class);
        // setAccessible lets the call go through even if the bridge's class is not public.
        commit.setAccessible(true);
        commit.invoke(bridge, "{\"lesson_status\":\"passed\",\"score\":85,\"lesson_location\":\"page-7\",\"total_time\":120}");
        AppTesting.settle(500);

        // The committed passed is sent as completed with score 85, and lesson_location is nested
        // under courseReference.account.
        JsonObject progress = server.getProgress().get(0);
        assertEquals(103, progress.get("unitId").getAsInt());
        assertEquals("completed", progress.get("status").getAsString());
        assertEquals(85, progress.get("score").getAsInt());
        assertEquals("page-7", progress.getAsJsonObject("courseReference").getAsJsonObject("account").get("lesson_location").getAsString());
        assertEquals("completed", server.getUnit(103).get("status").getAsString());
        assertEquals(View.GONE, activity.findViewById(R.id.container_unit).getVisibility());

        // Back on the course screen the course is loaded again; the unit's page then starts from the commit.
        UnitScreen.storeCourse(1);
        page = UnitScreen.open(1, 103).findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(
                "\"lesson_location\":\"page-7\",\n    \"lesson_status\":\"passed\",\n    \"total_time\":120,"));
    }
}

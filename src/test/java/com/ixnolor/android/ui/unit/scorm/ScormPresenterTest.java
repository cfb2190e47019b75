/*
 * Calls two ScormPresenter methods directly, without a screen. findLaunchHref reads the manifest
 * at the given path and returns the href of the resource whose scormType is sco. When the manifest
 * can't be read, it falls back to the unit's launchItem href. The shared presenter is built with
 * four nulls, which is enough for that method. commitResult needs the data manager and a running
 * server, and its test checks how SCORM statuses map to the status the server receives.
 */
package com.ixnolor.android.ui.unit.scorm;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixnolor.android.AppTesting;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.ui.unit.UnitScreen;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ScormPresenterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ScormPresenter presenter = new ScormPresenter(null, null, null, null);

    @Test
    public void theLaunchFileIsTheScoResourceOfTheManifest() throws Exception {
        File manifest = folder.newFile("imsmanifest.xml");
        // The sco resource sits between two asset resources, so assets are skipped rather than the
        // first or last resource being taken, and the query string is kept in the href.
        Files.write(manifest.toPath(), ("<manifest><resources>\n"
                + "<resource identifier=\"css\" adlcp:scormType=\"asset\" href=\"shared/style.css\"><file href=\"shared/style.css\"/></resource>\n"
                + "<resource identifier=\"sco\" adlcp:scormType=\"sco\" href=\"sco/index.html?lang=en\"></resource>\n"
                + "<resource identifier=\"end\" adlcp:scormType=\"asset\" href=\"end.html\"></resource>\n"
                + "</resources></manifest>").getBytes());

        assertEquals("sco/index.html?lang=en", presenter.findLaunchHref(manifest.getPath(), unit("{}"), folder.getRoot().getPath()));
    }

    @Test
    public void anUnreadableManifestFallsBackToTheUnitsLaunchItem() {
        // A path to a manifest that was never written.
        String missing = new File(folder.getRoot(), "imsmanifest.xml").getPath();

        assertEquals("index.html", presenter.findLaunchHref(missing, unit("{\"launchItem\":{\"href\":\"index.html\"}}"), folder.getRoot().getPath()));
        // An empty launchItem href gives null rather than an empty string.
        assertNull(presenter.findLaunchHref(missing, unit("{\"launchItem\":{\"href\":\"\"}}"), folder.getRoot().getPath()));
    }

    @Test
    public void theScormStatusIsMappedToTheUnitStatus() throws Exception {
        LmsServer server = AppTesting.startServer(null);
        ScormPresenter submitting = new ScormPresenter(MainApplication.getInstance().getAppComponent().lmsDataManager(), null, null, null);

        // Matching ignores case: Passed and COMPLETED both become completed, failed stays failed,
        // and incomplete becomes not_attempted.
        for (String status : asList("failed", "Passed", "COMPLETED", "incomplete")) {
            submitting.commitResult("", 1, 103, status, null, null, null, null, null);
            // Each commit is settled before the next one, so the entries reach the server in loop
            // order, which the list comparison relies on.
            AppTesting.settle(300);
        }

        List<String> sent = new ArrayList<>();
        for (JsonObject progress : server.getProgress()) {
            sent.add(progress.get("status").getAsString());
        }
        assertEquals(asList("failed", "completed", "completed", "not_attempted"), sent);
        server.stop();
    }

    /**
     * Builds the unit with plain Gson; "{}" gives a unit that has no launchItem.
     */
    private static CourseUnit unit(String json) {
        return new Gson().fromJson(json, CourseUnit.class);
    }
}

package com.ixnolor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnolor.android.data.download.ContentDownloader;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.ui.course.CourseActivity;
import com.ixnolor.android.ui.search.SearchActivity;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host part (README, "Start"): starts the LMS stand-in, opens the course screen
 * for -Dcourse under Robolectric, prints the texts it shows (then, with -Dsearch, those of the search screen for
 * that query) and writes the last window as a PNG to -Dpng. With -Ddownload=true it presses the download button and
 * prints what follows; -Ddata names another data file for the stand-in.
 * Its name keeps it out of the normal test run: mvn -q test -Dtest=CourseScreenLauncher -Dcourse=1 -Dpng=course.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourseScreenLauncher {

    @Test
    public void start() throws Exception {
        String data = System.getProperty("data");
        LmsServer server = data == null ? new LmsServer() : new LmsServer(new File(data));
        server.start();
        MainApplication app = MainApplication.getInstance();
        app.getAppComponent().sessionManager().setDomain(server.getUrl());

        // The course list, as the app's course list screen (not part of this program) stores it before opening a course
        AtomicBoolean listed = new AtomicBoolean();
        app.getAppComponent().lmsDataManager().refreshCourseList()
                .subscribe(courses -> listed.set(true), e -> System.out.println("Course list: " + e));
        for (int i = 0; i < 50 && !listed.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        int courseId = Integer.parseInt(System.getProperty("course"));
        Intent intent = new Intent(app, CourseActivity.class).putExtra("course_id", courseId);
        Activity activity = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        settle();
        System.out.println("Course screen for course " + courseId + (activity.isFinishing() ? " (closed by the app)" : "") + ":");
        printTexts(activity.getWindow().getDecorView());
        if (Boolean.getBoolean("download")) {
            activity.findViewById(R.id.button_download).performClick();
            watchDownload(activity, app);
        }
        String query = System.getProperty("search");
        if (query != null) {
            activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.edit_text_search)).setText(query);
            settle();
            System.out.println("Search screen for \"" + query + "\":");
            printTexts(activity.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
        server.stop();
    }

    // The screens load on background threads and show the result on the main thread.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    // Prints the download views and the stored statuses at each change, then the files under the download folder.
    private static void watchDownload(Activity activity, MainApplication app) throws Exception {
        System.out.println("Download button pressed:");
        String last = "";
        for (int i = 0; i < 100; i++) {
            StringBuilder line = new StringBuilder("  button " + shown(activity, R.id.button_download)
                    + ", spinner " + shown(activity, R.id.spinner_download) + ", progress " + shown(activity, R.id.progress_view) + " "
                    + ((TextView) ((ViewGroup) activity.findViewById(R.id.progress_view)).getChildAt(1)).getText() + "; statuses:");
            for (UnitDownloadStatus status : app.getAppComponent().syncSource().getRealm().where(UnitDownloadStatus.class).findAll()) {
                line.append(" ").append(status.getUnitId()).append("=").append(status.getStatus());
            }
            if (!line.toString().equals(last)) System.out.println(last = line.toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        File folder = new File(ContentDownloader.getDownloadDirectory());
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("  file " + folder.toPath().relativize(file)));
        }
    }

    private static String shown(Activity activity, int id) {
        return activity.findViewById(id).isShown() ? "shown" : "hidden";
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        // A text counts when some of it lies inside the window (not on a pager's other pages).
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

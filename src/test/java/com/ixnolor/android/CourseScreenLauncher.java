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
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host part (README, "Start"): starts the LMS stand-in, opens the course screen
 * for -Dcourse under Robolectric, prints the texts it shows (then, with -Dsearch, those of the search screen for
 * that query) and writes the last window as a PNG to -Dpng.
 * Its name keeps it out of the normal test run: mvn -q test -Dtest=CourseScreenLauncher -Dcourse=1 -Dpng=course.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourseScreenLauncher {

    @Test
    public void start() throws Exception {
        LmsServer server = new LmsServer();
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

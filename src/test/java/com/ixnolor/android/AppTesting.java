package com.ixnolor.android;

import android.os.Looper;

import com.ixnolor.lmsserver.LmsServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import rx.Observable;
import rx.observers.TestSubscriber;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the LMS stand-in as the app's server, and waits that run the main looper (Robolectric's paused
 * looper) while the app's background work comes back to it.
 */
public final class AppTesting {

    private AppTesting() {
    }

    // The stand-in with the given data file (null: stubs/lms-data.json), set as the session's domain.
    public static LmsServer startServer(File data) throws Exception {
        LmsServer server = data == null ? new LmsServer() : new LmsServer(data);
        server.start();
        MainApplication.getInstance().getAppComponent().sessionManager().setDomain(server.getUrl());
        return server;
    }

    // Runs the main looper, its clock going on 10 ms a step, until done or 500 steps; tells whether it is done.
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            settle(0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    public static void settle(long millis) {
        for (long waited = 0; waited <= millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Subscribes and waits for an error, the end, or (unless toEnd) the first value.
    public static <T> TestSubscriber<T> run(Observable<T> observable, boolean toEnd) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        waitFor(() -> !subscriber.getOnErrorEvents().isEmpty() || !subscriber.getOnCompletedEvents().isEmpty()
                || !toEnd && !subscriber.getOnNextEvents().isEmpty());
        return subscriber;
    }

    public static <T> T await(Observable<T> observable) {
        TestSubscriber<T> subscriber = run(observable, false);
        subscriber.assertNoErrors();
        return subscriber.getOnNextEvents().get(0);
    }

    public static Throwable awaitError(Observable<?> observable) {
        return run(observable, true).getOnErrorEvents().get(0);
    }
}

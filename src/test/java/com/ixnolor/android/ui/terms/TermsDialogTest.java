/*
 * Drives the terms dialog on a Robolectric activity against an LmsServer that is started before
 * each test and stopped after it. setUp syncs units and signs the session in before it builds the
 * activity, so every dialog opens for a signed-in user. Most tests open the dialog through
 * showWithTerms, which waits until the terms page reaches the web view. They then click accept or
 * decline and check where acceptance was recorded: on the server, on the session user and on the
 * first stored Grade row. The offline, server-down and load-failure paths are told apart by the
 * text of their toasts.
 */
package com.ixnolor.android.ui.terms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ixnolor.android.AppComponent;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import rx.observers.TestSubscriber;

import static com.ixnolor.android.AppTesting.await;
import static com.ixnolor.android.AppTesting.startServer;
import static com.ixnolor.android.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsDialogTest {

    private LmsServer server;
    private AppComponent app;
    private SessionManager session;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server has to be running first, because the sync awaited below reads from it.
        server = startServer(null);
        app = MainApplication.getInstance().getAppComponent();
        session = app.sessionManager();
        // Signed in as the stand-in's user, who has not accepted the terms.
        session.onLoggedIn(await(app.lmsDataManager().syncUnits()));
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // take the dialog straight away.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void acceptedTermsAreStoredOnServerAndUser() {
        TermsDialog dialog = showWithTerms();
        TestSubscriber<Boolean> accepted = new TestSubscriber<>();
        // The subscription is made before the click so it catches the value sent on accept;
        // assertValue(true) then requires exactly one emission, and it must be true.
        dialog.acceptedObservable().subscribe(accepted);

        dialog.acceptButton.performClick();
        // Acceptance finishes asynchronously, so the test polls until the dialog is removed
        // instead of idling the looper once.
        waitFor(() -> !dialog.isAdded());

        accepted.assertValue(true);
        assertTrue(server.isTermsAccepted());
        assertTrue(session.getUser().isTermsAccepted());
        // The flag must reach the stored Grade row as well as the user held in memory.
        assertTrue(app.syncSource().getRealm().where(Grade.class).findFirst().isTermsAccepted());
    }

    @Test
    public void acceptOfflineAsksToGoOnline() {
        TermsDialog dialog = showWithTerms();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, anything that asks the ConnectivityManager sees the device
        // as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        dialog.acceptButton.performClick();
        // Running the posted main-looper tasks settles the toast and the button state before they
        // are checked.
        idle();

        assertEquals("You need to be online to accept the terms.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        // The button is expected to stay enabled, so the user can try again once back online.
        assertTrue(dialog.acceptButton.isEnabled());
        assertFalse(server.isTermsAccepted());
    }

    @Test
    public void acceptWithServerDownShowsNetworkError() {
        TermsDialog dialog = showWithTerms();
        // The server stops only after the terms have loaded, so just the accept request fails, and
        // the expected toast is the network message rather than the generic error.
        server.stop();

        dialog.acceptButton.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        assertFalse(session.getUser().isTermsAccepted());
    }

    @Test
    public void declineClosesWithoutAccepting() {
        TermsDialog dialog = showWithTerms();

        dialog.declineButton.performClick();
        idle();

        assertFalse(dialog.isAdded());
        assertFalse(session.getUser().isTermsAccepted());
        assertFalse(server.isTermsAccepted());
    }

    @Test
    public void termsThatCannotLoadCloseTheDialog() {
        server.stop();
        // Here the server stops before show, so loading the terms fails and the dialog is expected
        // to close itself with the generic error toast.
        TermsDialog dialog = TermsDialog.show(activity.getSupportFragmentManager());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
    }

    private TermsDialog showWithTerms() {
        TermsDialog dialog = TermsDialog.show(activity.getSupportFragmentManager());
        // The web view is null until the dialog's view exists, so both conditions are checked; the
        // shadow records HTML that was loaded with a base URL.
        waitFor(() -> dialog.termsWebview != null && shadowOf(dialog.termsWebview).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(dialog.termsWebview).getLastLoadDataWithBaseURL().data.contains("<h2>Terms of use</h2>"));
        return dialog;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

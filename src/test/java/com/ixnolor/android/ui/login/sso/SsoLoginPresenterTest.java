/*
 * Tests SsoLoginPresenter and SsoWebLoginPresenter against a local server started without a data
 * file, through the app component's shared data manager, course store and session manager. Branch
 * tests load the "acme" domain info first, because buildBranchList is empty before that.
 * selectBranch emits a result carrying the new base URL, which the course store then holds.
 * handleLoginResponse stores the token and user, and emits whether the login is done.
 */
package com.ixnolor.android.ui.login.sso;

import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.ixnolor.android.AppComponent;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.api.CourseStore;
import com.ixnolor.android.data.model.api.domain.Branch;
import com.ixnolor.android.data.model.db.LoginResponse;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.observers.TestSubscriber;

import static com.ixnolor.android.AppTesting.await;
import static com.ixnolor.android.AppTesting.awaitError;
import static com.ixnolor.android.AppTesting.run;
import static com.ixnolor.android.AppTesting.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SsoLoginPresenterTest {

    private LmsServer server;
    private AppComponent app;
    private SsoLoginPresenter presenter;

    @Before
    public void setUp() throws Exception {
        server = startServer(null);
        app = MainApplication.getInstance().getAppComponent();
        presenter = new SsoLoginPresenter();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void selectedBranchBecomesTheBaseUrl() {
        await(app.lmsDataManager().loadDomainInfo("acme"));
        // The branch list holds Main, Sales and Support, so index 2 selects Support.
        assertEquals(Arrays.asList("Main", "Sales", "Support"), names(presenter.buildBranchList("Main")));

        CourseStore.Result result = await(presenter.selectBranch(2, "Main"));
        // The branch's base URL is the server URL plus "branch:support/", and the course store
        // adopts it.
        assertEquals(server.getUrl() + "branch:support/", result.getBaseUrl());
        assertEquals(result.getBaseUrl(), app.courseStore().getBaseUrl());
        // The branch answers as its own domain, without branches; the list keeps the cached ones.
        assertEquals("Support", await(app.lmsDataManager().loadDomainInfo("acme")).getBranchName());
        // Reloading through the branch URL returns the Support domain with no branches, yet the
        // list still shows the three cached branches.
        assertEquals(Arrays.asList("Main", "Sales", "Support"), names(presenter.buildBranchList("Main")));

        // Index 0 returns the base URL to the root server URL.
        assertEquals(server.getUrl(), await(presenter.selectBranch(0, "Main")).getBaseUrl());
    }

    @Test
    public void branchIndexOutOfRangeIsAnError() {
        // Before any domain info is loaded, the branch list is empty.
        assertTrue(presenter.buildBranchList("Main").isEmpty());
        await(app.lmsDataManager().loadDomainInfo("acme"));

        // Three branches allow indexes 0 to 2, so index 3 fails with this message. The presenter
        // still records 3, and the base URL stays the root.
        Throwable error = awaitError(presenter.selectBranch(3, "Main"));
        assertEquals("Branch index is out of bounds", error.getMessage());
        assertEquals(3, presenter.getBranchIndex());
        assertEquals(server.getUrl(), app.courseStore().getBaseUrl());
    }

    @Test
    public void branchesShownOnlyWhenTheDomainHasThem() {
        // With the flag set, branches show both before and after loading acme. After switching to
        // branch 1 and reloading, that branch's domain info has no branches, so they are hidden.
        presenter.setShowBranches(true);
        assertTrue(presenter.shouldShowBranches());
        await(app.lmsDataManager().loadDomainInfo("acme"));
        assertTrue(presenter.shouldShowBranches());
        await(presenter.selectBranch(1, "Main"));
        await(app.lmsDataManager().loadDomainInfo("acme"));
        assertFalse(presenter.shouldShowBranches());
    }

    @Test
    public void loginWithCoursesButNoneSelectedIsNotDone() {
        LoginResponse response = new Gson().fromJson(
                "{\"token\":\"t1\",\"grade\":{\"id\":7,\"coursesCount\":3}}", LoginResponse.class);
        // A grade with 3 courses and no selectedCourseId emits false, but the token and user id
        // are still stored. Adding selectedCourseId 1 emits true.
        assertFalse(await(presenter.handleLoginResponse(response)));
        assertEquals("t1", app.sessionManager().getToken());
        assertEquals(Integer.valueOf(7), app.sessionManager().getUser().getId());

        response = new Gson().fromJson(
                "{\"token\":\"t2\",\"grade\":{\"id\":8,\"coursesCount\":3,\"selectedCourseId\":1}}", LoginResponse.class);
        assertTrue(await(presenter.handleLoginResponse(response)));
    }

    @Test
    public void loginWithoutUserKeepsOnlyTheToken() {
        LoginResponse response = new Gson().fromJson("{\"token\":\"t3\"}", LoginResponse.class);
        // With no grade, the stream completes without a value. The token is kept and no user is
        // stored.
        TestSubscriber<Boolean> subscriber = run(presenter.handleLoginResponse(response), true);
        subscriber.assertNoValues();
        subscriber.assertCompleted();
        assertEquals("t3", app.sessionManager().getToken());
        assertNull(app.sessionManager().getUser());
    }

    @Test
    public void webLoginReadsDomainAndSessionCookie() {
        await(app.lmsDataManager().loadDomainInfo("acme"));
        SsoWebLoginPresenter web = new SsoWebLoginPresenter();
        // The web presenter takes its base URL and domain id 1 from the loaded domain info. The
        // ixnolor and error schemes are allowed, and another host is not.
        assertEquals(server.getUrl(), web.getBaseUrl());
        assertEquals(1, web.getDomainId());
        assertTrue(web.isAllowedUrl("ixnolor://login"));
        assertTrue(web.isAllowedUrl("error://denied"));
        assertFalse(web.isAllowedUrl("https://elsewhere.example/"));

        // Only a session_id cookie on the server URL counts as a session; a lang cookie alone does
        // not.
        assertFalse(web.hasSessionCookie());
        CookieManager.getInstance().setCookie(server.getUrl(), "lang=en");
        assertFalse(web.hasSessionCookie());
        CookieManager.getInstance().setCookie(server.getUrl(), "session_id=abc");
        assertTrue(web.hasSessionCookie());

        // Handling a web login with grade id 9 emits true.
        assertTrue(await(web.handleLogin(new Gson().fromJson("{\"id\":9}", com.ixnolor.android.data.model.db.Grade.class))));
    }

    private static List<String> names(List<Branch> branches) {
        List<String> names = new ArrayList<>();
        for (Branch branch : branches) names.add(branch.getName());
        return names;
    }
}

/*
 * Checks that the app's dependency graph shares one SessionManager and one LmsDataManager. A
 * BaseViewModel reads them on its own, and a presenter gets them through the component of a
 * BaseActivity started under Robolectric. Each pair must be the same instance, and the store must
 * also be the application component's lmsDataManager.
 */
package com.ixnolor.android;

import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.ui.base.BaseActivity;
import com.ixnolor.android.ui.base.BasePresenter;
import com.ixnolor.android.ui.base.BaseViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.inject.Inject;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    static class SessionPresenter extends BasePresenter {
        final SessionManager session;
        final LmsDataManager store;

        @Inject
        SessionPresenter(SessionManager session, LmsDataManager store) {
            this.session = session;
            this.store = store;
        }
    }

    static class Screen {
        SessionPresenter presenter;
    }

    @Test
    public void graphHandsTheSameStoreAndSessionToViewModelAndPresenter() {
        assertSame(RuntimeEnvironment.getApplication(), MainApplication.getInstance());
        BaseViewModel viewModel = new BaseViewModel() { };
        Screen screen = new Screen();
        // setup takes the activity through create, start and resume. The assertions below read
        // screen.presenter, so they rely on inject having set it.
        Robolectric.buildActivity(BaseActivity.class).setup().get().getComponent().inject(screen);

        assertNotNull(viewModel.getRepository());
        assertSame(viewModel.getRepository(), screen.presenter.session);
        assertSame(viewModel.getDataStore(), screen.presenter.store);
        assertSame(viewModel.getDataStore(), MainApplication.getInstance().getAppComponent().lmsDataManager());
    }
}

package com.ixnolor.android.ui.login.base;

import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.data.api.CourseStore;
import com.ixnolor.android.data.model.db.Grade;

/**
 * What the sign-in presenters share: the data manager (domain info, the web session), the session
 * that keeps domain, subdomain and token, and the REST client whose base URL a branch switch moves.
 */
public class BaseLoginPresenter {

    protected LmsDataManager dataManager = MainApplication.getInstance().getComponent().lmsDataManager();
    protected SessionManager sessionManager = MainApplication.getInstance().getComponent().sessionManager();

    // The signed-in user is stored in the session and the local store.
    protected void saveGrade(Grade grade) {
        sessionManager.onLoggedIn(grade);
    }

    public CourseStore getCourseStore() {
        return MainApplication.getInstance().getComponent().courseStore();
    }
}

/*
 * Supports a web-view single sign-on login: it reads the session domain's url once, checks page
 * urls against allowed prefixes, pulls a session id from the cookie stored for that url, and saves
 * the grade after login.
 */
package com.ixnolor.android.ui.login.sso;

import android.webkit.CookieManager;

import com.ixnolor.android.data.model.api.domain.DomainResponse;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.ui.login.base.BaseLoginPresenter;
import com.ixnolor.android.util.CookieUtils;

import rx.Observable;

public class SsoWebLoginPresenter extends BaseLoginPresenter {

    private String baseUrl = null;

    public SsoWebLoginPresenter() {
        // Read once at construction, so a later change of session domain is not seen by getBaseUrl
        // or hasSessionCookie.
        baseUrl = dataManager.getSession().getDomain()
                .getUrl();
    }


    Observable<DomainResponse> loadDomainInfo(String domain) {
        return dataManager.loadDomainInfo(domain);
    }

    String getBaseUrl() {
        return (baseUrl == null) ? "" : baseUrl;
    }

    int getDomainId() {
        return dataManager.getSession().getDomain()
                .getId();
    }

    boolean isAllowedUrl(String url) {
        // Only the "error" and "ixnolor" prefixes are accepted, and url must not be null.
        return (url.startsWith("error") || url.startsWith("ixnolor"));
    }

    boolean hasSessionCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieValue = cookieManager.getCookie(baseUrl);
        // The parsed session id is stored even when empty, and true is returned only for a
        // non-empty id.
        if (cookieValue != null) {
            String sessionId = CookieUtils.getSessionId(cookieValue);
            dataManager.setSessionId(sessionId);
            return !sessionId.isEmpty();
        }

        return false;
    }

    Observable<Boolean> handleLogin(Grade grade) {
        saveGrade(grade);
        // Emits true when the grade has no courses or one is already selected.
        return Observable.just((!grade.hasCourses() || (grade.hasCourses() && grade.isCourseSelected())));
    }
}

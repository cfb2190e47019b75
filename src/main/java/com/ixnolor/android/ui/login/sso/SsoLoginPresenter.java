/*
 * Holds the state of a single sign-on login screen and turns server replies into navigation
 * decisions. Domain and subdomain are kept as entered and written to the session together by
 * saveDomain. handleLoginResponse stores the token and grade, then emits whether the user can skip
 * course selection. Branch handling reads the course store's domain info: buildBranchList caches
 * its branches in the branches field and puts a default entry first, and selectBranch picks from
 * that same list by index before asking the store to switch.
 */
package com.ixnolor.android.ui.login.sso;

import com.ixnolor.android.data.model.api.domain.Branch;
import com.ixnolor.android.data.model.api.domain.DomainInfo;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.data.model.db.LoginResponse;
import com.ixnolor.android.data.api.CourseStore;
import com.ixnolor.android.ui.login.base.BaseLoginPresenter;

import java.util.ArrayList;
import java.util.List;

import org.jcodec.common.StringUtils;

import rx.Observable;

public class SsoLoginPresenter extends BaseLoginPresenter {

    private int branchIndex = 0;

    private int retryCount = 0;

    private boolean enabled = true;
    private boolean showBranches = false;

    private String domain;
    private String subdomain;

    private List<Branch> branches = new ArrayList<>();
    

    // region Utility methods

    String getDomain() {
        // A null field reads back as an empty string, but saveDomain still passes the raw field,
        // which may be null.
        return (domain == null) ? "" : domain;
    }

    void setDomain(String domain) {
        this.domain = domain;
    }

    String getSubdomain() {
        return (subdomain == null) ? "" : subdomain;
    }

    void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    void saveDomain() {
        sessionManager.setDomain(domain);
        sessionManager.setDisplayDomain(subdomain);
    }

    Observable<Boolean> handleLoginResponse(LoginResponse response) {
        sessionManager.setToken(response.getToken());

        Grade grade = response.getGrade();

        // Without a grade the stream completes with no item, so subscribers get neither true nor
        // false, though the token has already been stored.
        if (grade == null) {
            return Observable.empty();
        }

        saveGrade(grade);

        // The result is true when the grade has no courses or already has one selected; hasCourses
        // true with isCourseSelected false gives false.
        boolean isCourseless = !grade.hasCourses();
        boolean isCourseSelected = grade.hasCourses() && grade.isCourseSelected();

        return Observable.just(isCourseless || isCourseSelected);
    }

    // endregion


    public int getBranchIndex() {
        return this.branchIndex;
    }

    public void setBranchIndex(int branchIndex) {
        this.branchIndex = branchIndex;
    }

    /**
     * Keep track of the selected branch.
     * @param index The index of the selected branch.
     * @param defaultName The default name of the default branch.
     * @return An observable of login result.
     */
    public Observable<CourseStore.Result> selectBranch(int index, String defaultName) {
        // The index is stored before the bounds check, so it is kept even when an error is
        // returned.
        this.branchIndex = index;

        // Index 0 is the default entry with an empty url, so choosing it passes an empty string to
        // switchBranch; index 2 maps to the second server branch.
        List<Branch> list = buildBranchList(defaultName);

        if (list.size() <= index) {
            return Observable.error(
                    new Throwable("Branch index is out of bounds"));
        }

        Branch selectedBranch = list.get(index);

        // A branch with a null url falls back to its name.
        String branchUrl = (selectedBranch.getUrl() != null)
                ? selectedBranch.getUrl() : selectedBranch.getName();

        if (getCourseStore().getDomainInfo() == null) {
            return Observable.error(
                    new Throwable("Domain info is null"));
        }

        return getCourseStore().switchBranch(branchUrl);
    }

    public List<Branch> buildBranchList(String defaultName) {
        List<Branch> list = new ArrayList<>();

        DomainInfo info = getCourseStore().getDomainInfo();

        if (info == null) {
            return list;
        }

        // When the domain info names a branch and nothing is cached yet, an empty list is
        // returned.
        if (!StringUtils.isEmpty(info.getBranchName()) && branches.isEmpty()) {
            return list;
        }

        List<Branch> branchList = info.getBranches();

        // Fresh server branches replace the cache; a null or empty server list reuses the earlier
        // cache, so a list seen once stays available.
        if (branchList != null && !branchList.isEmpty()) {
            branches.clear();
            branches.addAll(branchList);
        }
        else if (branches.isEmpty()) {
            return list;
        }
        else {
            branchList = branches;
        }

        Branch defaultItem = new Branch();
        defaultItem.setName(defaultName);
        defaultItem.setUrl("");

        list.addAll(branchList);
        // The default goes in at position 0 after the copy, so server branch i ends up at index i
        // + 1.
        list.add(0, defaultItem);

        return list;
    }

    public void setShowBranches(boolean show) {
        this.showBranches = show;
    }

    public boolean shouldShowBranches() {
        DomainInfo domainInfo = getCourseStore().getDomainInfo();

        // Without domain info the flag alone decides; with it, the server must also list at least
        // one branch.
        if (domainInfo == null) {
            return this.showBranches;
        }

        List<Branch> list = domainInfo.getBranches();

        return (this.showBranches
                && list != null && !list.isEmpty());
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }
}

package com.ixnolor.android.ui.base;

/**
 * Holds the attached view between attachView and detachView.
 */
public class BasePresenter {

    private MvpView mvpView;

    public void attachView(MvpView mvpView) {
        this.mvpView = mvpView;
    }

    public void detachView() {
        mvpView = null;
    }

    public MvpView getMvpView() {
        return mvpView;
    }

    // Calls that need the view fail here, rather than later on a null view.
    public void checkViewAttached() {
        if (mvpView == null) {
            throw new IllegalStateException("Call attachView(MvpView) before asking the presenter for data");
        }
    }
}

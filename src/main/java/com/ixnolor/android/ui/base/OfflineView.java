/*
 * This is the contract for views that show loading and react to losing connectivity.
 */
package com.ixnolor.android.ui.base;

public interface OfflineView extends MvpView {

    void setLoading(boolean loading);

    void onOffline();
}

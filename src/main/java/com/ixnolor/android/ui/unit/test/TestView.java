package com.ixnolor.android.ui.unit.test;

import com.ixnolor.android.ui.base.MvpView;

/**
 * The test screen as its presenter sees it.
 */
public interface TestView extends MvpView {
}

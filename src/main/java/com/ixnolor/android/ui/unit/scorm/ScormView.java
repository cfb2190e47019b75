package com.ixnolor.android.ui.unit.scorm;

import com.ixnolor.android.ui.base.MvpView;

/**
 * The SCORM unit's view: ScormPresenter closes it once a commit has been submitted.
 */
public interface ScormView extends MvpView {

    void closeUnit();
}

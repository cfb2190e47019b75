/*
 * Callbacks that UnitPresenter uses to show a unit, toggle the previous, next, complete and
 * last-unit controls, and report progress, error, no-unit and unavailable states.
 */
package com.ixnolor.android.ui.unit;

import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.ui.base.OfflineView;

public interface UnitView extends OfflineView {

    void showUnit(CourseUnit unit);
    void setPreviousVisible(boolean visible);
    void setNextVisible(boolean visible);
    void setCompleteVisible(boolean visible);
    void setLastUnitVisible(boolean visible);
    void showProgress();
    void hideProgress();
    void showNoUnit();
    void showError();
    void showContent();
    void showUnavailable();

}

/*
 * Activities built on this base show offline state. When a unit update or an offline notice
 * arrives, the loading flag is cleared on the UI thread. Going offline also puts an
 * unavailable-offline popup into the overlay container. Subclasses supply setLoading, and
 * buildTimeRestrictionMessage turns an optional time restriction into user-facing text.
 */
package com.ixnolor.android.ui.base;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.TimeRestriction;
import com.ixnolor.android.util.ConnectivityHelper;
import com.ixnolor.android.util.view.ViewUtils;

public abstract class BaseOfflineActivity extends BaseActivity implements OfflineView {

    @Override
    public abstract void setLoading(boolean loading);

    private void stopLoading() {
        setLoading(false);
    }

    public void onUnitUpdated(Course unit) {
        runOnUiThread(this::stopLoading);
    }

    @Override
    public void onOffline() {
        runOnUiThread(this::showOfflineOverlay);
    }

    private void showOfflineOverlay() {
        setLoading(false);
        ViewUtils.showPopupUnit(getString(R.string.unit_error_currently_unavailable_offline), R.drawable.ic_popup_mobile_unavailable, getSupportFragmentManager(), R.id.container_overlay);
    }

    public String buildTimeRestrictionMessage(TimeRestriction timeRestriction, ConnectivityHelper connectivityHelper) {
        String duration = null;
        if (timeRestriction != null) {
            duration = ConnectivityHelper.formatTime(timeRestriction.getTime().intValue());
        }

        // With no restriction, the plain offline message is returned. Otherwise the formatted
        // duration fills the placeholder of the time-restriction string.
        if (duration == null)
            return getString(R.string.unit_error_time_restriction_offline);
        else
            return String.format(getString(R.string.unit_error_time_restriction), duration);
    }
}

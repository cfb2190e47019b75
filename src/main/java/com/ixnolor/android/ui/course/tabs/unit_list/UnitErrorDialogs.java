/*
 * Builds the text for unit access errors and shows each one as a popup through
 * ViewUtils.showPopupUnit in the container_overlay view. The context supplies the string resources
 * and the fragment manager hosts the popup. showUnitAccessError decides between the prerequisite
 * list built by showPrerequisitesError and a single-message popup. The time-restriction popup gets
 * its text from buildTimeRestrictionMessage. Both constructor arguments must be live before any
 * show method is called.
 */
package com.ixnolor.android.ui.course.tabs.unit_list;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.ixnolor.android.R;
import com.ixnolor.android.data.access.rules.LessonAccessChecker;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.ItemEntity;
import com.ixnolor.android.data.model.db.TimeRestriction;
import com.ixnolor.android.util.ConnectivityHelper;
import com.ixnolor.android.util.view.ViewUtils;

import java.util.List;

/**
 * Show popup for time restriction, prerequisites, off-line unavailable and unsupported type.
 */
public class UnitErrorDialogs {

    private Context context;
    private FragmentManager fragmentManager;

    public UnitErrorDialogs(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Builds an HTML string: the prerequisite rule text, then each group's unit names in bold,
     * numbered from 1, with an "or" line between groups. For groups [[A, B], [C]] the bold part is
     * "1. A<br />2. B<br /><br />or<br /><br />1. C<br />". An empty group list leaves only the
     * rule text and an empty bold block.
     */
    public void showPrerequisitesError(List<List<ItemEntity>> prerequisiteGroups) {

        String prerequisites = context.getResources().getString(
            R.string.unit_cannot_be_viewed_prerequisites_rule);

        prerequisites = prerequisites + "<br /><br /><b>";

        for (int i = 0; i < prerequisiteGroups.size(); i++) {
            // Numbering restarts at 1 for each group, so every alternative reads as its own list.
            Integer unitNumber = 1;

            for (ItemEntity unit : prerequisiteGroups.get(i)) {
                prerequisites = prerequisites + unitNumber + ". " + unit.getName() + "<br />";
                unitNumber++;
            }

            // No separator is added after the last group, so the message never ends with a stray
            // "or".
            if (i < prerequisiteGroups.size() - 1) {
                prerequisites = prerequisites
                    + "<br />"
                    + context.getResources().getString(R.string.learning_path_or)
                    + "<br /><br />";
            }
        }

        prerequisites = prerequisites + "</b>";

        ViewUtils.showPopupUnit(prerequisites,
            R.drawable.ic_popup_lock_big,
            fragmentManager,
            R.id.container_overlay);
    }

    /**
     * The prerequisite list is shown only for CANNOT_VIEW_DUE_TO_PREREQUISITES_RULE when the
     * course has rules. The sequential result gets its own message. Every other result gets the
     * general message, including the prerequisites result when the course rules are null.
     */
    public void showUnitAccessError(Course course, LessonAccessChecker.AccessResult result) {
        if (result.equals(LessonAccessChecker.AccessResult.CANNOT_VIEW_DUE_TO_PREREQUISITES_RULE)
            && course.getRules() != null) { //prerequisites rule

            showPrerequisitesError(course.getRules().getPrerequisiteGroups());
        } else {
            String message = result.equals(
                LessonAccessChecker.AccessResult.CANNOT_VIEW_DUE_TO_SEQUENTIAL_RULE)
                ? context.getResources().getString(R.string.unit_cannot_be_viewed_sequential_rule)
                : context.getResources().getString(R.string.unit_cannot_be_viewed_general_error);

            ViewUtils.showPopupUnit(message,
                R.drawable.ic_popup_lock_big,
                fragmentManager,
                R.id.container_overlay);
        }
    }

    public void showOfflineUnavailable() {
        ViewUtils.showPopupUnit(context.getString(R.string.unit_error_currently_unavailable_offline),
            R.drawable.ic_popup_mobile_unavailable,
            fragmentManager,
            R.id.container_overlay);
    }

    public void showOfflineTypeUnavailable() {
        ViewUtils.showPopupUnit(
            context.getString(R.string.unit_error_type_unavailable_offline),
            R.drawable.ic_popup_mobile_unavailable,
            fragmentManager,
            R.id.container_overlay);
    }

    public void showTimeRestriction(TimeRestriction timeRestriction) {
        ViewUtils.showPopupUnit(buildTimeRestrictionMessage(timeRestriction),
            R.drawable.ic_popup_lock_big,
            fragmentManager,
            R.id.container_overlay);

    }

    public void showUnsupportedType() {
        ViewUtils.showPopupUnit(context.getString(R.string.unit_error_type_not_supported),
            R.drawable.ic_popup_mobile_unavailable,
            fragmentManager,
            R.id.container_overlay);
    }

    /**
     * Uses the offline text when no restriction is given or when ConnectivityHelper.formatTime
     * returns null. Otherwise the formatted time fills the placeholder in the time-restriction
     * string. When a restriction is passed, its getTime() must not be null, because intValue() is
     * called on it.
     */
    public String buildTimeRestrictionMessage(TimeRestriction timeRestriction) {
        String time = null;
        if (timeRestriction != null) {
            time = ConnectivityHelper.formatTime(timeRestriction.getTime().intValue());
        }

        return time == null ?
            context.getString(R.string.unit_error_time_restriction_offline)
            : String.format(context.getString(R.string.unit_error_time_restriction), time);
    }

}

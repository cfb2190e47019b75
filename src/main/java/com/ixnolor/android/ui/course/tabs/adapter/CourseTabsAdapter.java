package com.ixnolor.android.ui.course.tabs.adapter;

import android.content.Context;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.appbar.AppBarLayout;
import com.ixnolor.android.R;
import com.ixnolor.android.ui.course.tabs.shared_files.SharedFilesFragment;
import com.ixnolor.android.ui.course.tabs.unit_list.UnitsFragment;

/**
 * The course's tabs: its units, then its shared files. Both tabs are resumed and paused with the
 * screen, so the files load when the screen opens.
 */
public class CourseTabsAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final int courseId;

    public CourseTabsAdapter(Context context, FragmentManager fragmentManager, int courseId) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.context = context;
        this.courseId = courseId;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return UnitsFragment.newInstance(courseId);
        }
        return SharedFilesFragment.newInstance(courseId);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.course_tab_units : R.string.course_tab_files);
    }

    // Every other tab stays alive off screen.
    public int getPageLimit() {
        return getCount() - 1;
    }

    public CoordinatorLayout.Behavior getAppBarBehavior() {
        return new AppBarLayout.Behavior();
    }

    // The pager sits below the app bar and scrolls it away with the tab's list.
    public CoordinatorLayout.Behavior getPagerBehavior() {
        return new AppBarLayout.ScrollingViewBehavior();
    }

    public boolean isOverviewScrollable() {
        return true;
    }

    public boolean hasTabs() {
        return getCount() > 1;
    }
}

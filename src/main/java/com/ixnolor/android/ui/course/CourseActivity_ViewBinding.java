/*
 * Connects a CourseActivity to the views of its course screen. The constructor looks up each view
 * by id in the given root view and stores it in a field of the activity. Each lookup is checked
 * against the expected type. unbind() clears those fields again, so the calls must go:
 * constructor, then at most one unbind().
 */
package com.ixnolor.android.ui.course;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.ixnolor.android.R;
import com.ixnolor.android.util.view.FadingEdgeTextView;
import com.ixnolor.android.util.view.FeedbackView;
import com.ixnolor.android.util.view.NotificationView;

/**
 * The activity's fields must not be private and must be assignable from this package, since they
 * are written directly.
 */
public class CourseActivity_ViewBinding implements Unbinder {
  /**
   * This holds the activity while bindings are live. It is set to null by unbind(), which is how a
   * second unbind() is detected.
   */
  private CourseActivity target;

  /**
   * Every lookup here is required. If an id is missing from source, or its view is not of the
   * stated class, Butterknife's Utils throws. The quoted field description is put in the message,
   * so the failing field can be found.
   */
  public CourseActivity_ViewBinding(CourseActivity target, View source) {
    this.target = target;

    // The lookups run one by one. If one fails, the fields assigned before it stay set and the
    // later ones stay unset.
    target.toolbarTitleTextView = Utils.findRequiredViewAsType(source, R.id.text_view_toolbar_title, "field 'toolbarTitleTextView'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_course, "field 'toolbar'", Toolbar.class);
    target.courseImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'courseImage'", ImageView.class);
    target.courseImageRibbon = Utils.findRequiredViewAsType(source, R.id.image_ribbon, "field 'courseImageRibbon'", ImageView.class);
    target.courseOverview = Utils.findRequiredViewAsType(source, R.id.course_overview, "field 'courseOverview'", ViewGroup.class);
    target.feedbackView = Utils.findRequiredViewAsType(source, R.id.feedback_view, "field 'feedbackView'", FeedbackView.class);
    target.courseTitleTextView = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'courseTitleTextView'", TextView.class);
    target.progressPercentage = Utils.findRequiredViewAsType(source, R.id.progress_percentage, "field 'progressPercentage'", TextView.class);
    target.courseDescription = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'courseDescription'", FadingEdgeTextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.descriptionLoadingProgressBar = Utils.findRequiredViewAsType(source, R.id.description_loading_progressBar, "field 'descriptionLoadingProgressBar'", ProgressBar.class);
    target.downloadButton = Utils.findRequiredViewAsType(source, R.id.button_download, "field 'downloadButton'", ImageButton.class);
    target.downloadImageView = Utils.findRequiredViewAsType(source, R.id.spinner_download, "field 'downloadImageView'", ImageView.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.layout_app_bar, "field 'appBarLayout'", AppBarLayout.class);
    target.notificationView = Utils.findRequiredViewAsType(source, R.id.notification_view, "field 'notificationView'", NotificationView.class);
  }

  /**
   * Called when the activity's views go away. It drops the references so the activity no longer
   * holds onto the old view tree.
   */
  @Override
  public void unbind() {
    // The field is copied into a local before it is nulled, so the fields below can still be
    // reached through the local.
    CourseActivity target = this.target;
    // A second call finds the target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so any later unbind() fails at the check above.
    this.target = null;

    // This nulls the same seventeen fields the constructor assigned. A new binding must be added
    // both here and in the constructor.
    target.toolbarTitleTextView = null;
    target.toolbar = null;
    target.courseImage = null;
    target.courseImageRibbon = null;
    target.courseOverview = null;
    target.feedbackView = null;
    target.courseTitleTextView = null;
    target.progressPercentage = null;
    target.courseDescription = null;
    target.progressBar = null;
    target.descriptionLoadingProgressBar = null;
    target.downloadButton = null;
    target.downloadImageView = null;
    target.viewPager = null;
    target.tabLayout = null;
    target.appBarLayout = null;
    target.notificationView = null;
  }
}

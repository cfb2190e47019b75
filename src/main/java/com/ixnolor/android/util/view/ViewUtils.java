package com.ixnolor.android.util.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import com.ixnolor.android.R;
import com.ixnolor.android.data.layout.GridConfig;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.ui.general.dialog.PopupUnit;
import com.ixnolor.android.util.CookieUtils;

import timber.log.Timber;

/**
 * Static view helpers. pxToDp and dpToPx read Resources.getSystem(), which is the device display,
 * not a context's configuration.
 */
public class ViewUtils {

	/**
	 * Converts a pixel measure to density-independent pixel.
	 *
	 * @param pixels pixel measure to convert to density-independent pixels
	 */
	public static float pxToDp(float pixels) {
		// densityDpi / 160 is the dp scale: at 480 dpi the scale is 3, so 300 px becomes 100 dp.
		return pixels / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
	}

	public static int dpToPx(int dp) {
		// The result is rounded to the nearest pixel: 10 dp at density 2.625 gives 26.25, which
		// becomes 26.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Hide the soft-keyboard if it is currently visible.
	 * @param activity context, activity window will be used to hide the keyboard
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The decor view's token works whichever view holds focus.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Hide or show the soft-keyboard depending on its current visibility.
	 * @param activity context, view will be used to hide/show the keyboard
	 */
	public static void toggleKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Change the color of the course progress bars.
	 *
	 * @param progressBar the {@link ProgressBar} to change its color.
	 * @param course       the {@link Course} course associated with the cover
	 * @param context     needed for getting the colors
	 */
	public static void tintProgressBar(ProgressBar progressBar, Course course, Context context) {
		int progress_color, bg_color;

		//Check course's progress status and select proper progress bar color
		String status = course.getStatus();
		// status must not be null and is matched case-sensitively. Any other value gets the
		// not-started color.
		if (status.equals("completed")) progress_color = ContextCompat.getColor(context, R.color.progress_completed);
		else if (status.equals("incomplete")) progress_color = ContextCompat.getColor(context, R.color.progress_pending);
		else if (status.equals("failed")) progress_color = ContextCompat.getColor(context, R.color.progress_failed);
		else progress_color = ContextCompat.getColor(context, R.color.progress_not_started);

		bg_color = ContextCompat.getColor(context, R.color.progress_background);

		// The progress drawable must be a LayerDrawable with progress and background layers, or
		// this throws.
		LayerDrawable layer_drawable = (LayerDrawable) progressBar.getProgressDrawable();
		Drawable progress_drawable = layer_drawable.findDrawableByLayerId(android.R.id.progress);
		// SRC replaces the layer's own colors with the flat filter color.
		progress_drawable.setColorFilter(progress_color, PorterDuff.Mode.SRC);

		Drawable bg_drawable = layer_drawable.findDrawableByLayerId(android.R.id.background);
		bg_drawable.setColorFilter(bg_color, PorterDuff.Mode.SRC);
	}

	/**
	 * Shows an overlay dialog displaying unit details.
	 *
	 * @param unit_name name of the course unit displayed in the dialog
	 * @param unit_progress the unit progress
	 * @param fragment_manager used to attach the popup unit dialog on a fragment
	 * @param container_id ID of the container where the dialog will be added
	 */
	public static PopupUnit showPopupUnit(String unit_name, int unit_progress,
										  FragmentManager fragment_manager, int container_id) {
		unit_name = CookieUtils.formatText(unit_name);
		// create a new popup unit fragment and attach it to container
		PopupUnit dialog_fragment = new PopupUnit();
		dialog_fragment.setDetails(unit_name, unit_progress);
		// If the transaction throws IllegalStateException, it is logged. The fragment is still
		// returned, possibly never attached.
		try {
			fragment_manager.beginTransaction()
					.add(container_id, dialog_fragment)
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Timber.e(e, e.getMessage());
		}

		return dialog_fragment;
	}

	/**
	 * Check whether the application is currently running on a tablet-sized device in landscape.
	 * @param context used to get the display resources required for tablet detection
	 * @return true if the context is available, the tablet bool resource is true and the device
	 * is in landscape mode, false otherwise
	 */
	public static boolean isTablet(Context context) {
		if (context == null) return false;
		// Both the tablet resource and landscape are required, so a tablet in portrait returns
		// false.
		boolean is_tablet = context.getResources().getBoolean(R.bool.tablet);
		return is_tablet && isLandscape(context);
	}

	/**
	 * Check the orientation of the device.
	 * @param context used to get the display resources required for orientation check
	 * @return true if context is not null and the device is in landscape mode, false otherwise
	 */
	public static boolean isLandscape(Context context) {
		if (context == null) return false;
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}


	/**
	 * Get the display status while remaining compatible with older API versions.
	 * @param activity access the power manager configured by the system
	 * @return true if the screen is currently on
	 */
	public static boolean isScreenOn(Activity activity) {
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from API 20 (KITKAT_WATCH), and older devices use isScreenOn. &&
		// binds tighter than ||, so exactly one branch applies.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && pm.isInteractive() ||
				Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && pm.isScreenOn();
	}

	/**
	 * Special settings required for the grid layout, if the current device is a tablet or a phone.
	 * @param context used to get the display resources required for config
	 * @return the span count and item width percent, as defined in GridConfig
	 */
	public static GridConfig gridLayoutConfig(Context context) {
		float dim = context.getResources().getDimension(R.dimen.course_list_grid_width);
		float px_to_dp = ViewUtils.pxToDp(dim);
		dim = context.getResources().getDimension(R.dimen.course_list_grid_padding);
		// This is one column's width in dp, with padding on both sides: 150 + 2×8 = 166.
		px_to_dp += 2 * ViewUtils.pxToDp(dim);

		boolean is_tablet = context.getResources().getBoolean(R.bool.tablet);

		int min_span_count = context.getResources().getInteger(R.integer.courses_grid_columns_min);
		int max_span_count = context.getResources().getInteger(R.integer.courses_grid_columns_max);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// This is the unclamped number of columns that fit. For example, 1080 px at density 2.625
		// is 411.4 dp, and 411.4 / 166 ≈ 2.48.
		float span_count_float = metrics.widthPixels / metrics.density / px_to_dp;
		// The value stays fractional, so the grid width below equals the screen width unless a
		// clamp applied. On a 1280 dp screen with max 4, 664 / 1280 gives about 0.52.
		float span_count = span_count_float <= min_span_count ? min_span_count :
				 span_count_float > max_span_count ? max_span_count :
						span_count_float;

		float grid_width_dp = px_to_dp * span_count;
		float screen_width_dp = metrics.widthPixels / metrics.density;
		float grid_percent_float = grid_width_dp / screen_width_dp;

		// Phones always use full width, even when a clamp applied.
		if (!is_tablet) grid_percent_float = 1; //fill the whole screen width

		// Rounding happens only here and rounds half up, so 2.5 columns become 3.
		return new GridConfig(Math.round(span_count), grid_percent_float);
	}

	/**
	 * Converts a vector into a bitmap.
	 * @param vector the vector to be converted
	 * @return the resulting bitmap
	 */
	public static Bitmap vectorToBitmap(VectorDrawable vector) {
		//Create a bitmap
		Bitmap bitmap = Bitmap.createBitmap(
				vector.getIntrinsicWidth(),
				vector.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);

		//Create a canvas and draw the icon on it.
		Canvas canvas = new Canvas(bitmap);
		// The bounds cover the whole bitmap. The intrinsic width and height must be positive, or
		// createBitmap throws.
		vector.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		vector.draw(canvas);

		return bitmap;
	}

	/**
	 * Create a toast with some customizations:
	 *    - dark gray background
	 *    - white text
	 * @param context A {@link Context} to use
	 * @param message to display in the toast
	 * @param duration to output the toast to screen
	 * @return The toast
	 */
	public static Toast makeStyledToast(Context context, String message, int duration) {
		Toast toast = Toast.makeText(context, message, duration);
		// This relies on the toast having a default view with a background and an
		// android.R.id.message TextView.
		View toastView = toast.getView();
		// A text toast has no view from API 30 on (targetSdk 30+), so it is shown unstyled.
		if (toastView == null) return toast;
		Drawable toastDrawable = toastView.getBackground();
		// SRC_IN keeps the background's shape and alpha and replaces only its color.
		toastDrawable.setColorFilter(ContextCompat.getColor(context, R.color.gray_darker), PorterDuff.Mode.SRC_IN);
		TextView toastText = toastView.findViewById(android.R.id.message);
		toastText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
		return toast;
	}

	/**
	 * Button used for starting or resuming a Course and text will change according to the current state of Course.
	 * If enrollment in the course is not allowed, gray buttons are shown.
	 * @param resumeButton the button to style
	 * @param course the course on whose state will depend the text and color of the button
	 * @param canEnroll allow enrolling in course
	 */
	public static void styleResumeButton(Button resumeButton, Course course, boolean canEnroll) {
		try {
			int button_text;
			int button_color;

			//set button text and color
			if (course.getLastAccess() == null) {
				button_text = R.string.course_start;
				button_color = R.color.resume_button_start;
			} else if (course.getStatus() != null && course.getStatus().equalsIgnoreCase("completed")) {
				button_text = R.string.course_goto;
				button_color = R.color.resume_button_go_to;
			} else {
				button_text = R.string.course_resume;
				button_color = R.color.resume_button_resume;
			}

			//override color (grey) if enrollment is not allowed
			if (!canEnroll) button_color = R.color.resume_button_default;

			// Any exception is logged and swallowed. The text may already be set when the tint
			// fails.
			resumeButton.setText(button_text);
			ViewCompat.setBackgroundTintList(resumeButton, ColorStateList.valueOf(
					ResourcesCompat.getColor(resumeButton.getResources(), button_color, null)));
		} catch (Exception e) {Timber.e(e, "Could not prepare resume button");}
	}

	/**
	 * Checks whether device OS is Android Q or later.
	 * @return true if device Android version is greater or equal to 10
	 */
	public static boolean isQOrLater() {
		// Q is API 29 (Android 10).
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/**
	 * Checks whether the application is using dark mode.
	 * If the app does not force a night mode, the current configuration is checked.
	 * @return true if application is in night mode, false otherwise
     */
	public static boolean isDarkMode(Context context) {
		// An explicit app-wide night mode wins. Every other mode falls back to the current
		// configuration.
		switch (AppCompatDelegate.getDefaultNightMode()) {
			case AppCompatDelegate.MODE_NIGHT_YES:
				return true;
			case AppCompatDelegate.MODE_NIGHT_NO:
				return false;
			default:
				// fall back to the configuration ui mode
				if (context == null) return false;
				int night_flags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				// Only UI_MODE_NIGHT_YES counts as dark.
				if (night_flags == Configuration.UI_MODE_NIGHT_NO || night_flags == Configuration.UI_MODE_NIGHT_UNDEFINED)
					return false;
				else return night_flags == Configuration.UI_MODE_NIGHT_YES;
		}
	}
}

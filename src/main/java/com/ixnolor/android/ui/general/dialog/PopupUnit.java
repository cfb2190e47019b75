/*
 * Shows a full-screen translucent overlay with a centered icon and a message, built in code rather
 * than from a layout. setDetails must run before the view is created, since onCreateView reads
 * both values back with requireArguments, which throws when no arguments were set. A tap anywhere
 * on the overlay pops the parent fragment manager's back stack.
 */
package com.ixnolor.android.ui.general.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.ixnolor.android.util.view.ViewUtils;

/**
 * An overlay over the screen with an icon and a message (HTML, as the unit error texts are). A tap
 * or back closes it, since it is added to the back stack.
 */
public class PopupUnit extends Fragment {

    /**
     * Keys of the arguments bundle that setDetails writes and onCreateView reads.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_DRAWABLE = "drawable";

    // Kept in the arguments, so the popup survives being recreated.
    public void setDetails(String message, int drawableRes) {
        // A new bundle replaces any earlier arguments, so a second call keeps only the latest
        // message and icon.
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_DRAWABLE, drawableRes);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout overlay = new FrameLayout(inflater.getContext());
        // The color is ARGB: black at alpha 0x99, which is 153 of 255, about 60% opaque.
        overlay.setBackgroundColor(0x99000000);
        // Clickable so the overlay takes the taps instead of the screen beneath it.
        overlay.setClickable(true);
        overlay.setOnClickListener(view -> getParentFragmentManager().popBackStack());

        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = ViewUtils.dpToPx(24);
        content.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(inflater.getContext());
        icon.setImageResource(requireArguments().getInt(ARG_DRAWABLE));
        content.addView(icon);

        TextView message = new TextView(inflater.getContext());
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, padding, 0, 0);
        // The message is parsed as HTML in legacy mode, so tags in it are rendered rather than
        // shown as text.
        message.setText(HtmlCompat.fromHtml(requireArguments().getString(ARG_MESSAGE), HtmlCompat.FROM_HTML_MODE_LEGACY));
        content.addView(message);

        overlay.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return overlay;
    }
}

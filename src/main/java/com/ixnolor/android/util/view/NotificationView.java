package com.ixnolor.android.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnolor.android.R;

/**
 * The notice shown at the bottom of the course screen when the course becomes completed. Its
 * owner only shows and hides it.
 */
public class NotificationView extends FrameLayout {

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF2E7D32);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);
        text.setText(R.string.course_completed_notice);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);
        text.setPadding(padding, padding, padding, padding);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}

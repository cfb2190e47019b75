package com.ixnolor.android.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A centred image over a message, shown in place of a list that has nothing to show (no results,
 * an error).
 */
public class InformationalView extends LinearLayout {

    private final ImageView imageView;
    private final TextView textView;

    public InformationalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(imageView);
        addView(textView);
    }

    public void setText(int stringRes) {
        textView.setText(stringRes);
    }

    public void setImage(int drawableRes) {
        imageView.setImageResource(drawableRes);
    }
}

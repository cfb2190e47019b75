/*
 * Shows a download count as a horizontal bar and a "done/all" text, both taken from the two
 * counters kept here. setMaxProgress sets the total, increment adds one finished unit, and reset
 * zeroes the done count but keeps the total. Each of them then calls show, which copies both
 * counters into the bar and the text. For example, a total of 5 and three increments give a bar at
 * 3 of 5 and the text "3/5".
 */
package com.ixnolor.android.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The course download's progress over the units list: a bar and the "done/all" count of units.
 */
public class ProgressView extends LinearLayout {

    private final ProgressBar progressBar;
    private final TextView countText;
    /**
     * Both counters start at 0, so a new view reads "0/0" until setMaxProgress is called.
     */
    private int progress;
    private int maxProgress;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(progressBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        countText = new TextView(context);
        countText.setPadding(padding, 0, 0, 0);
        addView(countText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        show();
    }

    public void reset() {
        progress = 0;
        show();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        show();
    }

    public void increment() {
        progress++;
        show();
    }

    private void show() {
        // The max is set before the progress because ProgressBar clamps progress to its current
        // max.
        progressBar.setMax(maxProgress);
        progressBar.setProgress(progress);
        countText.setText(progress + "/" + maxProgress);
    }
}

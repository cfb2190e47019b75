package com.ixnolor.android.util.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A recycler view whose top edge fades while the list is scrolled; the bottom edge never fades.
 */
public class TopFadingEdgeRecyclerView extends RecyclerView {

    public TopFadingEdgeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalFadingEdgeEnabled(true);
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 0f;
    }
}

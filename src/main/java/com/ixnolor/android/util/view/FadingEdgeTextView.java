package com.ixnolor.android.util.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that can fade out its bottom edge when the text is cut by its line limit. The top
 * edge never fades.
 */
public class FadingEdgeTextView extends AppCompatTextView {

    private boolean bottomFadingEdge;

    public FadingEdgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBottomFadingEdge(boolean enabled) {
        bottomFadingEdge = enabled;
        setVerticalFadingEdgeEnabled(enabled);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 0f;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return bottomFadingEdge ? super.getBottomFadingEdgeStrength() : 0f;
    }
}

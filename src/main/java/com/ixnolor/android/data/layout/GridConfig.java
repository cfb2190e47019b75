package com.ixnolor.android.data.layout;

/**
 * A grid's column count and the share of the screen width it fills (1 is the full width).
 */
public class GridConfig {

    private final int spanCount;
    private final float widthPercent;

    public GridConfig(int spanCount, float widthPercent) {
        this.spanCount = spanCount;
        this.widthPercent = widthPercent;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public float getWidthPercent() {
        return widthPercent;
    }
}

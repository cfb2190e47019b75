/*
 * Robolectric tests of ViewUtils: the grid layout config built for a phone and a tablet screen,
 * and the styled toast. Each grid test sets the screen size through its @Config qualifiers, then
 * checks the column count and the share of the width the grid takes.
 */
package com.ixnolor.android.util.view;

import android.widget.Toast;

import com.ixnolor.android.data.layout.GridConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    // A column is 150 dp wide with 8 dp padding each side: 166 dp.

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-mdpi")
    public void phoneGridFillsTheWidth() {
        GridConfig config = ViewUtils.gridLayoutConfig(RuntimeEnvironment.getApplication());
        assertEquals(2, config.getSpanCount());          // 411 / 166 = 2.48, rounded
        // On the phone the grid takes the full width, though two columns cover only 332 of its 411
        // dp.
        assertEquals(1f, config.getWidthPercent(), 0f);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land-mdpi")
    public void tabletGridStopsAtFourColumns() {
        GridConfig config = ViewUtils.gridLayoutConfig(RuntimeEnvironment.getApplication());
        // 1280 / 166 = 7.7 columns would fit, but the count stops at four.
        assertEquals(4, config.getSpanCount());
        // Four columns of 166 dp take 664 dp, about 0.52 of the 1280 dp width.
        assertEquals(664f / 1280f, config.getWidthPercent(), 0.001f);
    }

    @Test
    public void styledToastShowsItsMessage() {
        ViewUtils.makeStyledToast(RuntimeEnvironment.getApplication(), "Download started.", Toast.LENGTH_SHORT).show();
        // ShadowToast records the text of the latest toast shown.
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
    }
}

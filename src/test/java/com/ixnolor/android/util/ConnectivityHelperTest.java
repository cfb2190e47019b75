/*
 * Checks ConnectivityHelper.formatTime: under an hour it gives minutes alone, above that it splits
 * into hours and the remaining minutes (125 gives 2 h 5 min), and with no active network it
 * returns null instead of text.
 */
package com.ixnolor.android.util;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityHelperTest {

    @Test
    public void timeRestrictionIsWrittenInHoursAndMinutes() {
        assertEquals("45 min", ConnectivityHelper.formatTime(45));
        assertEquals("2 h 5 min", ConnectivityHelper.formatTime(125));
    }

    @Test
    public void timeRestrictionCannotBeToldOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here Robolectric's shadow reports no active network to the application context.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertNull(ConnectivityHelper.formatTime(45));
    }
}

/*
 * Checks, using the application context, that speedSignal returns sign resources only for exact
 * listed speed strings, and that its index lookups resolve to the expected speed and image.
 */
package org.telvinex.wmespeedhelper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedSignalTest {

    @Test
    public void onlyListedSpeedsHaveSigns() {
        speedSignal signs = new speedSignal(RuntimeEnvironment.getApplication());
        assertEquals(R.drawable.k50, signs.getSign("50"));
        assertEquals(R.drawable.kg50, signs.getSignGreen("50"));
        assertEquals(String.valueOf(R.drawable.k120), signs.getSign("120", 0));
        // Unlisted speeds, trailing whitespace and words all give -1, so matching is exact. The
        // String overload gives "" instead.
        assertEquals(-1, signs.getSign("55"));
        assertEquals(-1, signs.getSign("50 "));
        assertEquals(-1, signs.getSignGreen("fifty"));
        assertEquals("", signs.getSign("160", 0));
        assertEquals("150", signs.getSpeed(14));
        assertEquals(R.drawable.k10, signs.getSpeedImg(0));
    }
}

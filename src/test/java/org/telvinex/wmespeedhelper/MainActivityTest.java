/*
 * Robolectric test of the home screen's two buttons, clicked in order on one activity, so the test
 * can show that the list button does not finish it before the head button does.
 */
package org.telvinex.wmespeedhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenOpensEitherCollectingMode() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.openList).performClick();
        assertEquals(speedScroll.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(home.isFinishing());
        home.findViewById(R.id.openHead).performClick();
        // The head is a service, so it appears among started services rather than started
        // activities.
        assertEquals(ChatHeadService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}

/*
 * Drives start_activity through Robolectric to check how the app launches. On a first start, with
 * overlay drawing off, one setup both requests six permissions under code 200 and opens the
 * overlay settings screen. The answers to that request then decide which toast appears and whether
 * the chosen mode opens. Later starts skip the request and open the mode held in the startMode
 * preference straight away. The helpers firstStart and answer build that first-start state and
 * replay a permission answer. app, text and grantLocation come from Host.
 */
package org.telvinex.wmespeedhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends Host {
    private static final int OK = 0;      // PackageManager.PERMISSION_GRANTED
    private static final int NO = -1;     // PackageManager.PERMISSION_DENIED

    /**
     * The overlay flag is cleared before building, because setup runs the launch checks. Otherwise
     * the overlay screen asserted at 74 would not be queued.
     */
    private start_activity firstStart() {
        ShadowSettings.setCanDrawOverlays(false);
        return Robolectric.buildActivity(start_activity.class).setup().get();
    }

    /**
     * The results are passed back with the recorded request's own code and permission array, so
     * the activity sees a matching reply. They must be given in request order, one for each of the
     * six permissions.
     */
    private void answer(start_activity start, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstStartAsksForPermissionsAndOverlayThenOpensTheMode() {
        start_activity start = firstStart();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(6, request.requestedPermissions.length);
        Intent overlay = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        // With all six granted, MainActivity opens, the activity finishes and no toast is shown.
        answer(start, OK, OK, OK, OK, OK, OK);
        assertEquals(MainActivity.class.getName(), started(shadowOf(start).getNextStartedActivity()));
        assertTrue(start.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void laterStartsOpenTheModeChosenInSettingsAtOnce() {
        // Location is granted before any start, so nothing is requested (checked at 92) and the
        // default mode, MainActivity, opens.
        grantLocation();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference mode = (ListPreference) settings.findPreference("startMode");
        start_activity start = Robolectric.buildActivity(start_activity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(shadowOf(start).getNextStartedActivity()));
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getLastRequestedPermission());

        // ListPreference.setValue stores the choice, and the next start reads it: "2" opens
        // speedScroll as an activity, and "3" starts ChatHeadService as a service.
        mode.setValue("2");
        start = Robolectric.buildActivity(start_activity.class).setup().get();
        assertEquals(speedScroll.class.getName(), started(shadowOf(start).getNextStartedActivity()));

        mode.setValue("3");
        start = Robolectric.buildActivity(start_activity.class).setup().get();
        assertEquals(ChatHeadService.class.getName(), started(shadowOf(start).getNextStartedService()));
        assertTrue(start.isFinishing());
    }

    @Test
    public void eachDeniedPermissionShowsItsMessage() {
        start_activity start = firstStart();
        // Position in the results picks the message: 0 gives shutDown, 1 gives cantWrite and 4
        // gives noVoiceRec. Each denial shows exactly one toast, so three starts give a count of
        // 3.
        answer(start, NO, OK, OK, OK, OK, OK);
        assertTrue(ShadowToast.showedToast(text(R.string.shutDown)));
        assertTrue(start.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        // Nothing is opened after the overlay settings screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(start).getNextStartedActivity().getAction());

        answer(firstStart(), OK, NO, OK, OK, OK, OK);
        assertTrue(ShadowToast.showedToast(text(R.string.cantWrite)));
        answer(firstStart(), OK, OK, OK, OK, NO, OK);
        assertTrue(ShadowToast.showedToast(text(R.string.noVoiceRec)));
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelledRequestStillOpensTheMode() {
        start_activity start = firstStart();
        // Empty arrays, as for a cancelled request, contain no denial, so the default mode still
        // opens.
        start.onRequestPermissionsResult(200, new String[0], new int[0]);
        assertEquals(MainActivity.class.getName(), started(shadowOf(start).getNextStartedActivity()));
    }

    @Test
    public void overlayStillRefusedSaysNoOverlayAndCloses() {
        start_activity start = firstStart();
        Intent overlay = shadowOf(start).getNextStartedActivity();
        // Overlay settings return cancelled while drawing is still off, which gives the noOverlay
        // toast and closes the activity.
        shadowOf(start).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.noOverlay), ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
    }
}

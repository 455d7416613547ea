/*
 * Robolectric tests that drive ChatHeadService's floating head only through synthesized touches on
 * its ImageView and through Host's device helpers, then check signs, saved entries, toasts,
 * speech, vibration and windows. Each test starts with a stored head position of (30, 120),
 * location granted, a recognition service present and the service created. Gestures are built from
 * MotionEvents that share one down time, and the main looper's clock is advanced between them so
 * gesture timeouts pass as they would on a device. Entries are read through a fresh speedMemo,
 * which sees the same process-wide list that the service fills.
 */
package org.telvinex.wmespeedhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest extends Host {
    private ServiceController<ChatHeadService> controller;
    private ChatHeadService service;
    private ImageView head;
    /**
     * Down time of the gesture in progress; each gesture helper resets it before its ACTION_DOWN
     * so that all of that gesture's events belong together.
     */
    private long downTime;

    @Before
    public void startHead() {
        // The position is stored as strings and committed before the service is created, and the
        // first test expects the head to appear at x 30, y 120.
        prefs().edit().putString("OPTx", "30").putString("OPTy", "120").commit();
        grantLocation();
        installRecognitionService();
        startService();
    }

    // The service's head is its newest window.
    private void startService() {
        controller = Robolectric.buildService(ChatHeadService.class).create();
        service = controller.get();
        // The newest window is a container whose first child is the head image; calling this again
        // replaces both the service and head fields.
        head = (ImageView) newestWindow().getChildAt(0);
    }

    private ViewGroup newestWindow() {
        List<View> windows = windows();
        return (ViewGroup) windows.get(windows.size() - 1);
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        head.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap() {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        later(50);
        touch(MotionEvent.ACTION_UP, 50, 50);
    }

    private void doubleTap() {
        tap();
        // The 100 ms gap keeps the second tap inside the double-tap window; the trailing 500 ms
        // lets the gesture's delayed work finish before anything is checked.
        later(100);
        tap();
        later(500);
    }

    // A quick stroke: dy < 0 flings up, dy > 0 down.
    private void fling(int dy) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        later(10);
        // 150 px in about 20 ms is fast enough to count as a fling, and the single move halfway
        // gives the detector a path to measure.
        touch(MotionEvent.ACTION_MOVE, 100, 200 + dy / 2);
        later(10);
        touch(MotionEvent.ACTION_UP, 100, 200 + dy);
        later(500);
    }

    // Long press, then a drag by (dx, dy) when either is not 0, then release.
    private void longPress(int dx, int dy) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // Holding for 1000 ms passes the long-press timeout before any move, so the move that
        // follows is a drag of a pressed head.
        later(1000);
        if (dx != 0 || dy != 0) {
            touch(MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy);
            idle();
        }
        touch(MotionEvent.ACTION_UP, 300 + dx, 300 + dy);
    }

    private ViewGroup openPanel() {
        tap();
        // Lets the tap's delayed handling run, so the panel window exists before it is read.
        later(500);
        return newestWindow();
    }

    private void ttsWithDefaultLanguage() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ttsUp();
    }

    @Test
    public void headShowsAtTheSavedPlaceAndFlingsChangeTheSpeed() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(120, params.y);
        assertEquals(R.drawable.k50, shown(head));
        // An upward fling (-150) lowers the sign by 10 to 40, two downward flings raise it to 60,
        // and none of them saves an entry.
        fling(-150);
        assertEquals(R.drawable.k40, shown(head));
        fling(150);
        fling(150);
        assertEquals(R.drawable.k60, shown(head));
        assertEquals(0, new speedMemo(app).getSpeedJsonSize());
    }

    @Test
    public void flingsStopAt10And150() {
        // From 50, four upward flings reach 10 and the fifth stays there; from 10, fourteen
        // downward flings reach 150 and the fifteenth stays there.
        for (int i = 0; i < 5; i++)
            fling(-150);
        assertEquals(R.drawable.k10, shown(head));
        for (int i = 0; i < 15; i++)
            fling(150);
        assertEquals(R.drawable.k150, shown(head));
        // Without a fix a double tap saves nothing; once a fix arrives, it saves an entry and
        // switches the head to kg150.
        doubleTap();
        assertEquals(0, new speedMemo(app).getSpeedJsonSize());
        fix(1, 1);
        doubleTap();
        assertEquals(R.drawable.kg150, shown(head));
    }

    @Test
    public void doubleTapOrLongPressConfirmsTheShownSpeed() throws Exception {
        ttsWithDefaultLanguage();
        doubleTap();
        assertEquals(text(R.string.noGpsFix), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new speedMemo(app).getSpeedJsonSize());

        fix(45.1, 7.6);
        doubleTap();
        // The entry keeps the shown speed, 50, and the fix's exact position; the head turns to
        // kg50, says "50" and, under the default feedbackMode "1", vibrates for 500 ms.
        JSONObject entry = new JSONObject(new speedMemo(app).getSpeedJSON(0));
        assertEquals(50, entry.getInt("speed"));
        assertEquals(45.1, entry.getDouble("lat"), 0);
        assertEquals(7.6, entry.getDouble("lng"), 0);
        assertEquals(R.drawable.kg50, shown(head));
        assertEquals("50", lastSpoken());
        assertEquals(500, vibratedFor());

        // feedbackMode "2" switches from vibrating to blinking, which shows as an animation on the
        // head; a long press with no drag confirms just like a double tap, giving a second entry
        // at 60.
        prefs().edit().putString("feedbackMode", "2").commit();
        fling(150);
        longPress(0, 0);
        assertEquals(2, new speedMemo(app).getSpeedJsonSize());
        assertEquals(R.drawable.kg60, shown(head));
        assertNotNull(head.getAnimation());
    }

    @Test
    public void dropAtTopLeftSavesAndSharesTheData() throws Exception {
        fix(45, 9);
        doubleTap();
        // From the press point at (300, 300) the drag moves by -60, -300 before release; the
        // result is a share chooser holding the entry, plus one file written to the external files
        // folder.
        longPress(-60, -300);
        Intent chooser = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(50, mailedEntries(chooser).getJSONObject(0).getInt("speed"));
        assertEquals(1, app.getExternalFilesDir(null).listFiles().length);
    }

    @Test
    public void dropAtTopRightResetsTheStartMode() {
        prefs().edit().putString("startMode", "3").commit();
        // A drag of +250, -300 instead resets startMode to "1" and confirms with the resetDone
        // toast, leaving the sign at 50.
        longPress(250, -300);
        assertEquals("1", prefs().getString("startMode", ""));
        assertEquals(text(R.string.resetDone), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.k50, shown(head));
    }

    @Test
    public void panelShowsFiveOptionsAndTheFirstClosesIt() {
        ViewGroup panel = openPanel();
        // Only one window remains while the panel shows, so the panel takes the head's place; its
        // first option puts the head back as the first window.
        assertEquals(1, windows().size());
        assertEquals(5, panel.getChildCount());
        panel.getChildAt(0).performClick();
        assertEquals(head.getParent(), windows().get(0));
    }

    @Test
    public void panelVoiceOptionSavesTheRecognisedSpeed() throws Exception {
        fix(45, 9);
        openPanel().getChildAt(1).performClick();
        Intent listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.getAction());
        // "ninety" is not a number, so the speed comes from "90"; a lone "fast" gives the
        // noValidSpeed toast.
        recognize("ninety", "90");
        assertEquals(90, new JSONObject(new speedMemo(app).getSpeedJSON(0)).getInt("speed"));
        assertEquals(R.drawable.kg90, shown(head));
        recognize("fast");
        assertEquals(text(R.string.noValidSpeed), ShadowToast.getTextOfLatestToast());

        // When offline, choosing voice stops at the noNet toast; with the recognition service
        // removed and the service rebuilt, it stops at noVoiceRec.
        offline();
        openPanel().getChildAt(1).performClick();
        assertEquals(text(R.string.noNet), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).removeService(RECOGNIZER);
        startService();
        openPanel().getChildAt(1).performClick();
        assertEquals(text(R.string.noVoiceRec), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panelSettingsOptionOpensSettings() {
        openPanel().getChildAt(2).performClick();
        Intent settings = shadowOf(service).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void panelSendOptionStoresThePlaceAndMailsTheEntries() throws Exception {
        fix(45, 9);
        doubleTap();
        openPanel().getChildAt(3).performClick();
        // The head never moved, so the position the send option stores equals the one set in
        // startHead.
        assertEquals("30", prefs().getString("OPTx", ""));
        assertEquals("120", prefs().getString("OPTy", ""));
        assertEquals(50, mailedEntries(shadowOf(service).getNextStartedActivity()).getJSONObject(0).getInt("speed"));
    }

    @Test
    public void panelExitOptionSharesSaysGoodbyeAndStops() throws Exception {
        fix(45, 9);
        doubleTap();
        openPanel().getChildAt(4).performClick();
        // Exit shares the entries, shows closingUp, destroys the recognizer, stops the service and
        // removes the head's window; destroying the service afterwards leaves no GPS listener
        // behind.
        assertEquals(50, mailedEntries(shadowOf(service).getNextStartedActivity()).getJSONObject(0).getInt("speed"));
        assertEquals(text(R.string.closingUp), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(windows().contains(head.getParent()));
        controller.destroy();
        assertTrue(gpsListeners().isEmpty());
    }
}

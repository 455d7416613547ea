/*
 * Base class for the Robolectric tests: it sets up device conditions before or while the code
 * under test runs, and reads back what that code produced. Several helpers act on the newest
 * TextToSpeech or SpeechRecognizer, so they work only after the screen or service that creates one
 * has started.
 */
package org.telvinex.wmespeedhelper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's part in the tests: permissions, GPS fixes, a recognition service, the speech
 * engine's answers, the network; and reading what the app hands back (signs, mails).
 */
abstract class Host {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearSavedEntries() {
        // The entries live for the whole process, which Robolectric keeps between tests.
        new speedMemo(app).resetAll();
    }

    SharedPreferences prefs() {
        // This is the same default preferences file that prefHelper reads, so edits made here
        // reach the app; the tests use commit so the values are in place at once.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Fixed bearing and time values, which saveLoc copies into each entry alongside the speed
        // and position.
        location.setBearing(90f);
        location.setTime(1234L);
        // The fix reaches only listeners already registered, so a screen or service must be open
        // first; idle then runs their callbacks on the main looper.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void offline() {
        // With no active network, the tests expect voice input to be refused with the noNet toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static final ComponentName RECOGNIZER = new ComponentName("org.example.voice", "org.example.voice.Recognizer");

    void installRecognitionService() {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(RECOGNIZER);
        // SpeechRecognizer.isRecognitionAvailable looks for a service with this
        // RecognitionService.SERVICE_INTERFACE filter; without it the tests expect the noVoiceRec
        // toast.
        shadowOf(app.getPackageManager()).addIntentFilterForService(RECOGNIZER, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    List<LocationListener> gpsListeners() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
    }

    // The engine of the newest TextToSpeech reports that it is up.
    void ttsUp() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    void recognize(String... words) {
        Bundle results = new Bundle();
        // Words go in as ranked candidates, with the first as the top match.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
    }

    long vibratedFor() {
        // Milliseconds of the last vibration, or 0 if none was requested.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    static int shown(ImageView image) {
        Drawable drawable = image.getDrawable();
        // Compares by resource id: the id the drawable was created from, or 0 when there is no
        // drawable.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    String text(int id) {
        return app.getString(id);
    }

    // The mail inside a chooser: its "numbers" array, the saved entries.
    static JSONArray mailedEntries(Intent chooser) throws Exception {
        String body = mail(chooser).getStringExtra(Intent.EXTRA_TEXT);
        // The body opens with the mailBody text, so parsing starts at the first brace; the entries
        // sit under states[0].cities[0].streets[0].numbers.
        JSONObject doc = new JSONObject(body.substring(body.indexOf('{')));
        return doc.getJSONArray("states").getJSONObject(0).getJSONArray("cities").getJSONObject(0)
                .getJSONArray("streets").getJSONObject(0).getJSONArray("numbers");
    }

    static Intent mail(Intent chooser) {
        // A chooser carries the actual mail intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}

/*
 * Robolectric tests of spoken feedback: the list screen speaks only after its engine reports
 * ready, and on the stream chosen in settings; ttsSpeak follows the device language and its allow
 * switch; and the floating head falls back to UK English. Engines are driven through Host's ttsUp,
 * which answers the newest TextToSpeech, so each call must come after the creation it targets.
 */
package org.telvinex.wmespeedhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechOutputTest extends Host {

    @Test
    public void listScreenSpeaksOnceReadyOnTheChannelChosenInSettings() {
        prefs().edit().putBoolean("voiceEnabled", true).putString("audioChan", "4").commit();
        grantLocation();
        installRecognitionService();
        speedScroll screen = Robolectric.buildActivity(speedScroll.class).setup().get();
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        // Answering the data check with a pass lets the screen go on to create its engine;
        // audioChan "4" is expected to map to the ring stream.
        shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        fix(1, 2);
        recognize("30");
        // A speed recognised before ttsUp produces no speech, because the engine has not yet
        // reported success.
        assertNull(lastSpoken());
        ttsUp();
        recognize("40");
        assertEquals(text(R.string.speedReg) + " 40" + text(R.string.unit), lastSpoken());
        assertEquals(AudioManager.STREAM_RING, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("audioChan")).setValue("3");
        recognize("50");
        assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    public void ttsSpeakKeepsTheDeviceLanguageAndDropsSpeechWhenNotAllowed() {
        ttsSpeak speaker = new ttsSpeak(app);
        ttsUp();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Locale.getDefault(), shadowOf(engine).getCurrentLanguage());
        speaker.allow(false);
        speaker.speak("muted");
        assertNull(lastSpoken());
        speaker.allow(true);
        speaker.speak("hello");
        assertEquals("hello", lastSpoken());
        // With no audioChan stored, the default "1" gives the notification stream.
        assertEquals(AudioManager.STREAM_NOTIFICATION, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    @Config(qualifiers = "it-rIT")
    public void headSpeechFallsBackToUkEnglishOrSaysNoTts() {
        // Under it-rIT no language is marked available, so a successful init still ends in the
        // noTTS toast and silence; once Locale.UK is made available, a fresh service speaks initOK
        // in UK English.
        Robolectric.buildService(ChatHeadService.class).create();
        ttsUp();
        assertEquals(text(R.string.noTTS), ShadowToast.getTextOfLatestToast());
        assertNull(lastSpoken());

        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        Robolectric.buildService(ChatHeadService.class).create();
        ttsUp();
        assertEquals(text(R.string.initOK), lastSpoken());
        assertEquals(Locale.UK, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
    }
}

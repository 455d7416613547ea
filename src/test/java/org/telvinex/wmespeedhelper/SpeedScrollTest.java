/*
 * Robolectric tests of the speedScroll list screen: picking a sign row or speaking a speed saves
 * an entry at the latest fix, the send button mails the entries, and leaving asks before writing
 * them to a file. open grants location and installs a recognition service before setup runs the
 * screen's creation, and openWithVoice adds the TTS handshake. Speeds follow from rows as (row +
 * 1) × 10: row 0 gives 10, row 4 gives 50, row 5 gives 60 and row 14 gives 150.
 */
package org.telvinex.wmespeedhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SpeedScrollTest extends Host {
    private speedScroll open() {
        grantLocation();
        installRecognitionService();
        return Robolectric.buildActivity(speedScroll.class).setup().get();
    }

    // Voice on: the TTS data check passes and the engine comes up.
    private speedScroll openWithVoice() {
        // Stored before the screen is built, so the screen starts the TTS data check when it is
        // created.
        prefs().edit().putBoolean("voiceEnabled", true).commit();
        speedScroll screen = open();
        passTtsCheck(screen);
        return screen;
    }

    private void passTtsCheck(speedScroll screen) {
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // Passing the check lets the screen create its engine, which ttsUp then reports as ready.
        shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ttsUp();
    }

    private void pick(speedScroll screen, int row) {
        ListView list = screen.findViewById(R.id.listView);
        // Clicks using the adapter's own row view; the id equals the row because
        // ImageListAdapter.getItemId returns the position.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private View view(speedScroll screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void pickingRowNSavesSpeedNWithTheFix() throws Exception {
        speedScroll screen = open();
        ListView list = screen.findViewById(R.id.listView);
        // There are fifteen rows, and the last one shows the 150 sign.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals(R.drawable.k150, shown((ImageView) list.getAdapter().getView(14, null, list)));
        fix(45.5, 9.25);
        pick(screen, 4);
        JSONObject entry = new JSONObject(new speedMemo(app).getSpeedJSON(0));
        assertEquals(50, entry.getInt("speed"));
        assertEquals(45.5, entry.getDouble("lat"), 0);
        assertEquals(9.25, entry.getDouble("lng"), 0);
        ImageView last = (ImageView) view(screen, R.id.lastSavedSpeedImg);
        assertEquals(View.VISIBLE, last.getVisibility());
        assertEquals(R.drawable.k50, shown(last));
        // The default feedbackMode vibrates for 500 ms, and the first entry makes the send button
        // visible.
        assertEquals(500, vibratedFor());
        assertEquals(View.VISIBLE, view(screen, R.id.mailBtn).getVisibility());
    }

    @Test
    public void pickWithoutFixSavesNothingAndBlinkModeBlinks() {
        speedScroll screen = open();
        pick(screen, 2);
        // Without a fix the pick saves nothing, shows the noGpsFix toast and leaves the send
        // button hidden.
        assertEquals(0, new speedMemo(app).getSpeedJsonSize());
        assertEquals(text(R.string.noGpsFix), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(screen, R.id.mailBtn).getVisibility());

        prefs().edit().putString("feedbackMode", "2").commit();
        fix(1, 2);
        pick(screen, 2);
        // In blink mode the saved-sign image gets an animation, and the vibrator is never asked to
        // run.
        assertNotNull(view(screen, R.id.lastSavedSpeedImg).getAnimation());
        assertEquals(0, vibratedFor());
    }

    @Test
    public void spokenSpeedIsSavedSpokenBackAndShown() throws Exception {
        speedScroll screen = openWithVoice();
        assertEquals(View.VISIBLE, view(screen, R.id.btnVoce).getVisibility());
        fix(44, 11);
        view(screen, R.id.btnVoce).performClick();
        Intent listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.getAction());
        // The first candidate that reads as a number wins: "seventy" is skipped, "70" is saved and
        // "50" is ignored; the screen answers with speedReg, the speed and the unit.
        recognize("seventy", "70", "50");
        JSONObject entry = new JSONObject(new speedMemo(app).getSpeedJSON(0));
        assertEquals(70, entry.getInt("speed"));
        assertEquals(44, entry.getDouble("lat"), 0);
        assertEquals(text(R.string.speedReg) + " 70" + text(R.string.unit), lastSpoken());
        assertEquals(R.drawable.k70, shown((ImageView) view(screen, R.id.lastSavedSpeedImg)));
        assertEquals(View.VISIBLE, view(screen, R.id.mailBtn).getVisibility());
    }

    @Test
    public void recognitionTakesOnlyTheTopFiveAndNeedsAFix() throws Exception {
        openWithVoice();
        recognize("50");
        // With voice on, the missing-fix message is spoken.
        assertEquals(text(R.string.noGpsFix), lastSpoken());
        fix(1, 2);
        // Only the first five candidates count: "60" in sixth place gives noValidSpeed and no
        // entry, while "90" in fifth place is saved.
        recognize("a", "b", "c", "d", "e", "60");
        assertEquals(text(R.string.noValidSpeed), lastSpoken());
        assertEquals(0, new speedMemo(app).getSpeedJsonSize());
        recognize("a", "b", "c", "d", "90", "60");
        assertEquals(90, new JSONObject(new speedMemo(app).getSpeedJSON(0)).getInt("speed"));
    }

    @Test
    public void voiceNeedsTtsDataAndANetwork() {
        prefs().edit().putBoolean("voiceEnabled", true).commit();
        speedScroll screen = open();
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        // A failed data check sends the user to install TTS data.
        shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(screen).getNextStartedActivity().getAction());
        offline();
        // When offline, the voice button shows noNet and never starts listening.
        view(screen, R.id.btnVoce).performClick();
        assertEquals(text(R.string.noNet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        fix(1, 2);
        // A result delivered anyway is still saved, so the network check guards only the start of
        // listening; back with an entry then needs the dialog's positive button to finish.
        recognize("50");
        assertEquals(1, new speedMemo(app).getSpeedJsonSize());
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void voiceWithoutARecognitionServiceSaysSo() {
        prefs().edit().putBoolean("voiceEnabled", true).commit();
        grantLocation();
        speedScroll screen = Robolectric.buildActivity(speedScroll.class).setup().get();
        // With no recognition service installed, the button gives noVoiceRec; the button also
        // hides as soon as voiceEnabled turns false, so the screen follows preference changes
        // live.
        view(screen, R.id.btnVoce).performClick();
        assertEquals(text(R.string.noVoiceRec), ShadowToast.getTextOfLatestToast());
        prefs().edit().putBoolean("voiceEnabled", false).commit();
        assertEquals(View.INVISIBLE, view(screen, R.id.btnVoce).getVisibility());
    }

    @Test
    public void sendButtonMailsEveryEntryAsJson() throws Exception {
        prefs().edit().putString("mailDest", "me@example.org").commit();
        speedScroll screen = open();
        fix(45, 9);
        pick(screen, 0);
        pick(screen, 14);
        view(screen, R.id.mailBtn).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = mail(chooser);
        // The stored mailDest becomes the first recipient, the subject defaults to mailSubj and
        // the body starts with mailBody before the JSON; entries keep the order they were saved
        // in, 10 then 150.
        assertEquals("me@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(text(R.string.mailSubj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(text(R.string.mailBody)));
        JSONArray entries = mailedEntries(chooser);
        assertEquals(2, entries.length());
        assertEquals(10, entries.getJSONObject(0).getInt("speed"));
        assertEquals(150, entries.getJSONObject(1).getInt("speed"));

        // With showBody true and a custom subject, that subject is used and the mailBody text is
        // left out.
        prefs().edit().putBoolean("showBody", true).putString("subject", "Roads").commit();
        view(screen, R.id.mailBtn).performClick();
        mail = mail(shadowOf(screen).getNextStartedActivity());
        assertEquals("Roads", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains(text(R.string.mailBody)));
    }

    @Test
    public void backWithEntriesAsksThenSavesThemToAFile() throws Exception {
        speedScroll screen = open();
        fix(45, 9);
        pick(screen, 5);
        screen.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.leaveTitle), shadowOf(prompt).getTitle().toString());
        // The negative button keeps the screen open with its entries; the positive one finishes
        // it, and saveData writes one file.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        File[] files = app.getExternalFilesDir(null).listFiles();
        assertEquals(1, files.length);
        String written = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The file holds one line per entry, each ended by a newline, so trim leaves the single
        // JSON object for row 5, speed 60.
        assertEquals(60, new JSONObject(written.trim()).getInt("speed"));
    }

    @Test
    public void savingWhereNoFileCanBeWrittenSaysCantWrite() throws Exception {
        speedScroll screen = open();
        fix(45, 9);
        pick(screen, 5);
        File folder = app.getExternalFilesDir(null);
        // A plain file where the folder should be makes opening the FileWriter fail, and saveData
        // answers the IOException with the cantWrite toast.
        assertTrue(folder.delete() && folder.createNewFile());
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(text(R.string.cantWrite), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithoutEntriesClosesAtOnceAndReleasesGpsAndVoice() {
        grantLocation();
        installRecognitionService();
        ActivityController<speedScroll> controller = Robolectric.buildActivity(speedScroll.class).setup();
        // With no entries, back closes the screen without a dialog; destroying the screen then
        // removes its GPS listener and destroys the recognizer.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.destroy();
        assertTrue(gpsListeners().isEmpty());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void menuSwitchesModeShowsAboutAndOpensSettings() {
        speedScroll screen = open();
        // switchMode starts another speedScroll, about shows an informazioni dialog, and settings
        // starts SettingsActivity.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.switchMode));
        assertEquals(speedScroll.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog() instanceof informazioni);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingVoiceInSettingsShowsOrHidesTheVoiceButton() {
        speedScroll screen = open();
        assertEquals(View.INVISIBLE, view(screen, R.id.btnVoce).getVisibility());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference voice = (CheckBoxPreference) settings.findPreference("voiceEnabled");
        // setChecked writes voiceEnabled to the shared preferences, and the open screen reacts at
        // once by showing the button and asking for the TTS check.
        voice.setChecked(true);
        assertEquals(View.VISIBLE, view(screen, R.id.btnVoce).getVisibility());
        passTtsCheck(screen);
        // Turning voice off hides the button and destroys the current recognizer.
        voice.setChecked(false);
        assertEquals(View.INVISIBLE, view(screen, R.id.btnVoce).getVisibility());
        SpeechRecognizer released = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(shadowOf(released).isDestroyed());
        voice.setChecked(true);
        passTtsCheck(screen);
        view(screen, R.id.btnVoce).performClick();
        // Turning voice back on builds a new recognizer, which the click then uses to listen.
        assertNotSame(released, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }
}

/*
 * Runs a speed-logging screen: while GPS fixes keep the last position in speedMemo, the user picks
 * a speed by tapping a sign in the list or by saying it, and each pick is stored with that
 * position and shown as the last saved sign with vibration or blinking feedback. A mail button
 * appears after the first save and wraps the stored entries into a JSON text for a mail app. Voice
 * input needs a recognizer and a network connection, and spoken replies need TTS data confirmed
 * through onActivityResult; a preference listener turns these on and off at runtime. Leaving with
 * stored entries needs one confirmation and then saves through saveData.
 */
package org.telvinex.wmespeedhelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Holds the state that all listeners share: speedMemo carries the last fix and the stored entries,
 * and speedSignal maps list positions and spoken words to speeds and sign images.
 */
public class speedScroll extends AppCompatActivity {
    private speedSignal speedSignal;
    private ImageView lastSavedSpeedImg = null;
    private saveData saveData;
    /**
     * Counts confirmations from the exit prompt. onBackPressed leaves only once this is above
     * zero, and nothing lowers it again, so one confirmation also covers later back presses.
     */
    private int backPressedCount = 0;
    private AlertDialog.Builder exitPrompt = null;
    private ttsSpeak speaker;
    private Button btnVoce = null;
    private speedMemo speedMemo = null;
    /**
     * Request code that ties the TTS data check started by checkTTS to its answer in
     * onActivityResult.
     */
    private final int CHECK_CODE = 1;
    private final int LONG_DURATION = 3000;
    private final int SHORT_DURATION = 1000;
    /**
     * Null when the device has no recognition service or voice has been turned off; each call made
     * on it from this class checks for null first.
     */
    private SpeechRecognizer speechObject = null;
    private Button btnSend = null;
    private Vibrator vb = null;
    private Animation animation = null;
    // Re-applies the voice and audio channel settings when SettingsActivity changes them while
    // this screen exists.
    private SharedPreferences.OnSharedPreferenceChangeListener voicePrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The speaker is updated for audioChan only if the TTS check has already created one;
            // changes to any other key are ignored here.
            if ("voiceEnabled".equals(key))
                voiceChangePref();
            else if ("audioChan".equals(key) && speaker != null)
                speaker.changeAudioChan(speedScroll.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_scroll);
        // Keeps the display on while logging; the confirmed exit path in onBackPressed clears the
        // flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Final so that the mail button's click listener can read the preferences long after
        // onCreate has returned.
        final SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        btnVoce = findViewById(R.id.btnVoce);
        prefHelper prefHelper = new prefHelper(this);
        saveData = new saveData(this);
        // The TTS check only starts here; its answer arrives later in onActivityResult, so speaker
        // stays null until then and every speak call checks for that.
        if (prefHelper.getVoiceEnabled()) {
            checkTTS();
            btnVoce.setVisibility(View.VISIBLE);
        } else {
            btnVoce.setVisibility(View.INVISIBLE);
        }
        lastSavedSpeedImg = findViewById(R.id.lastSavedSpeedImg);
        speedSignal = new speedSignal(this);
        ListView speedScroller = findViewById(R.id.listView);
        exitPrompt = new AlertDialog.Builder(this);
        speedMemo = new speedMemo(this);

        // Blinking effect used as visual feedback after saving a speed
        animation = new AlphaAnimation(1, 0);
        // Fades from opaque to transparent over 500 ms and then repeats 5 more times in reverse: 6
        // passes, about 3 s in all, with the last pass fading the sign back in.
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(5);
        animation.setRepeatMode(Animation.REVERSE);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // Updates are requested only when fine location is granted; with 0 ms and 0 m limits,
        // every GPS fix reaches locationListener.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

        speedScroller.setAdapter(new ImageListAdapter(this));
        speedScroller.setOnItemClickListener
                (new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position indexes speedSignal's image and speed arrays directly,
                        // so the list rows must follow the same 10 to 150 order.
                        // A latitude of -1 is read as "no fix yet"; nothing is saved until the
                        // location listener has stored a position.
                        if (speedMemo.getLastLat() != -1) {
                            // The image and the speed string come from the same position, so row 4
                            // gives k50 and "50"; the speed becomes the last speed and is saved
                            // with the last fix.
                            lastSavedSpeedImg.setImageResource(speedSignal.getSpeedImg(position));
                            speedMemo.setLastSpeed(Integer.valueOf(speedSignal.getSpeed(position)));
                            speedMemo.saveLoc(speedMemo.getLastSpeed(), speedMemo.getLastLat(), speedMemo.getLastLng());
                            if (lastSavedSpeedImg.getVisibility() == View.INVISIBLE) {
                                lastSavedSpeedImg.setVisibility(View.VISIBLE);
                            }
                            prefHelper prefHelper = new prefHelper(view.getContext());
                            // Feedback mode "1" vibrates for 500 ms on devices that have a
                            // vibrator; any other value blinks the saved sign instead.
                            if (prefHelper.getFeedbackMode().equals("1"))
                            {
                                if (vb.hasVibrator())
                                    vb.vibrate(500);
                            } else {
                                lastSavedSpeedImg.startAnimation(animation);
                            }
                            // btnSend is only assigned further down in onCreate, but clicks cannot
                            // arrive before onCreate returns, so it is set by then.
                            if (btnSend.getVisibility() == View.INVISIBLE)
                            {
                                btnSend.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getText(R.string.noGpsFix), Toast.LENGTH_LONG).show();
                        }

                    }
                });
        // Without a recognition service speechObject stays null, and the voice button only shows a
        // toast.
        if (SpeechRecognizer.isRecognitionAvailable(this))
        {
            speechObject = SpeechRecognizer.createSpeechRecognizer(this);
            speechObject.setRecognitionListener(speechListener);
        }
        // Kept in a field because SharedPreferences holds registered listeners only weakly;
        // onDestroy unregisters it.
        myPref.registerOnSharedPreferenceChangeListener(voicePrefListener);
        btnSend = findViewById(R.id.mailBtn);
        // Hidden at start; the first save, by tap or by voice, makes it visible.
        btnSend.setVisibility(View.INVISIBLE);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String to = myPref.getString("mailDest", "");
                String subject = myPref.getString("subject", (String) getText(R.string.mailSubj));
                String message = "";
                // The fixed body text is added only when the showBody preference is false or
                // unset.
                if (!myPref.getBoolean("showBody", false)) {
                    message = getText(R.string.mailBody) + "\r\n\n";
                }
                // Wraps the saved speed entries into the JSON structure sent by mail
                String strJSON = "{\"WazeUsername\":\"username\",\"memos\":[],\"states\":[{\"cities\":[{\"cityname\":\"citta\",\"streets\":[{\"numbers\":[";
                // Appends each stored entry followed by a comma, so two entries A and B leave the
                // text ending in [A,B, before the next step.
                for (int j = 0; j < speedMemo.getSpeedJsonSize(); j++)
                {
                    strJSON = strJSON + speedMemo.getSpeedJSON(j) + ",";
                }

                // Drops the last character, the comma after the final entry, turning [A,B, into
                // [A,B.
                strJSON = strJSON.substring(0, strJSON.length() - 1);
                // Closes the numbers array and the street, city and state objects around it; the
                // line after closes the root object.
                strJSON = strJSON + "],\"streetname\":\"Via tal de tali\"}]}],\"statecode\":\"IT\"}]";
                strJSON = strJSON + "}";
                message = message + "\r\n\n" + strJSON;
                Intent email = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL expects an array of addresses, so the single mailDest value is
                // wrapped in one.
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                email.putExtra(Intent.EXTRA_TEXT, message);
                // The message/rfc822 type narrows the chooser to apps that handle mail.
                email.setType("message/rfc822");
                startActivity(Intent.createChooser(email, getText(R.string.mailClient)));
            }
        });
        btnVoce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speechObject == null)
                    Toast.makeText(getApplicationContext(), getText(R.string.noVoiceRec), Toast.LENGTH_LONG).show();
                else if (isConnected())
                {
                    Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    speechObject.startListening(speechIntent);
                }
                else {
                    Toast.makeText(getApplicationContext(), getText(R.string.noNet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Re-applies the voice preference after it changes: it creates the recognizer again if it was
     * released, checks TTS data and shows the button, or hides it and releases the recognizer and
     * speaker that exist.
     */
    public void voiceChangePref() {
        prefHelper prefHelper = new prefHelper(this);
        if (prefHelper.getVoiceEnabled()) {
            // A new recognizer is made only if the old one was released and the service exists, so
            // repeated enables keep the existing one.
            if (speechObject == null && SpeechRecognizer.isRecognitionAvailable(this)) {
                speechObject = SpeechRecognizer.createSpeechRecognizer(this);
                speechObject.setRecognitionListener(speechListener);
            }
            // Every enable runs the TTS data check again, and each pass in onActivityResult
            // replaces speaker with a new instance.
            checkTTS();
            btnVoce.setVisibility(View.VISIBLE);
        } else
        {
            btnVoce.setVisibility(View.INVISIBLE);
            if (speechObject != null) {
                // Stopped, destroyed and then set to null, so that the enable branch above can
                // build a new one later.
                speechObject.stopListening();
                speechObject.destroy();
                speechObject = null;
            }
            if (speaker != null)
                speaker.destroy();
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so preference changes no longer reach this
        // screen once it is being torn down.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(voicePrefListener);
        // However the screen closes, GPS updates, the recognizer and the speaker are released.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        if (speechObject != null)
            speechObject.destroy();
        if (speaker != null)
            speaker.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.switchMode:
                startActivity(new Intent(this, speedScroll.class));
                ret = true;
                break;
            case R.id.about:
                informazioni dialog = new informazioni(this);
                dialog.show();
                ret = true;
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Yes raises backPressedCount and calls onBackPressed again, which now takes the exit path; No
     * leaves the count unchanged, so the next back press asks again.
     */
    DialogInterface.OnClickListener exitPromptListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface exitPrompt, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    backPressedCount += 1;
                    onBackPressed();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // With nothing stored, back leaves at once, with no prompt and no call to saveData.
        if (speedMemo.getSpeedJsonSize() > 0)
        {
            // Unsaved entries: leave only after the user has confirmed once
            if (backPressedCount > 0)
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(locationListener);
                // Saves the stored entries through saveData before the activity finishes.
                saveData.save(this);
                prefHelper prefHelper = new prefHelper(this);
                // The recognizer and speaker are released only while voice is enabled, and only
                // those that exist.
                if (prefHelper.getVoiceEnabled())
                {
                    if (speechObject != null) {
                        speechObject.stopListening();
                        speechObject.destroy();
                    }
                    if (speaker != null)
                        speaker.destroy();
                }
                super.onBackPressed();
            } else
            {
                // The same builder is reused, so each unconfirmed back press shows a new dialog
                // with the same texts and buttons.
                exitPrompt.setTitle(getText(R.string.leaveTitle));
                exitPrompt.setMessage(getText(R.string.saveReminder))
                        .setPositiveButton(getText(R.string.sure), exitPromptListener)
                        .setNegativeButton(getText(R.string.ohNo), exitPromptListener).show();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only onResults acts; errors and partial results are ignored, so a failed recognition gives
     * neither a spoken nor a visual reply.
     */
    RecognitionListener speechListener = new RecognitionListener()
    {
        public void onReadyForSpeech(Bundle params) {
        }

        public void onBeginningOfSpeech() {
        }

        public void onRmsChanged(float rmsdB) {
        }

        public void onBufferReceived(byte[] buffer) {
        }

        public void onEndOfSpeech() {
        }

        public void onError(int error) {
        }

        public void onResults(Bundle results) {
            Button btnSend = findViewById(R.id.mailBtn);
            int i;
            int pos = 0;
            boolean getIt = false;
            ArrayList<String> risultati = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Take the first of the top five results that is a known speed
            if (risultati != null)
            {
                // Matching is exact on the string: for the results fifty, 50, 15 the loop stops
                // after index 1, with pos set to 1.
                for (i = 0; i < risultati.size() && i < 5 && !getIt; i++)
                {
                    if (speedSignal.contains(risultati.get(i)))
                    {
                        getIt = true;
                        pos = i;
                    }
                }
            }
            // A missing fix takes precedence: it is announced even when a valid speed was heard.
            // Without a speaker (the voice data check failed) nothing is spoken.
            if (getIt && speedMemo.getLastLat() != -1)
            {
                if (speaker != null)
                    speaker.speak(getText(R.string.speedReg) + " " + risultati.get(pos) + getText(R.string.unit));
                // The heard text is parsed back to an int, for example 50, saved with the last
                // fix, and passed to showSend for the sign and the feedback.
                speedMemo.saveLoc(Integer.parseInt(risultati.get(pos)), speedMemo.getLastLat(), speedMemo.getLastLng());
                showSend(btnSend, Integer.parseInt(risultati.get(pos)));
            }
            else if (speedMemo.getLastLat() == -1)
            {
                if (speaker != null)
                    speaker.speak((String) getText(R.string.noGpsFix));
            }
            else
            {
                if (speaker != null)
                    speaker.speak((String) getText(R.string.noValidSpeed));
            }

        }

        public void onPartialResults(Bundle partialResults) {
        }

        public void onEvent(int eventType, Bundle params) {
        }

    };
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // Bearing is copied only when the fix has one, so fixes without a bearing keep the
            // previous value.
            if (location.hasBearing())
            {
                speedMemo.setLastBearing(location.getBearing());
            }
            // Time, latitude, longitude and the Location itself are refreshed on every fix; the
            // stored latitude is what the save paths compare with -1.
            speedMemo.setLastTimeStamp(location.getTime());
            speedMemo.setLastLat(location.getLatitude());
            speedMemo.setLastLng(location.getLongitude());
            speedMemo.setLastLocation(location);

        }

    };
    /**
     * Starts the system TTS data check; the answer comes back to onActivityResult under
     * CHECK_CODE.
     */
    private void checkTTS() {
        Intent check = new Intent();
        check.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(check, CHECK_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CHECK_CODE) {
            // A pass creates the speaker. Otherwise the install screen opens and speaker is left
            // as it was, so while it is null the speak calls are skipped.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                speaker = new ttsSpeak(this);
            }
            else {
                Intent install = new Intent();
                install.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(install);
            }
        }
    }
    /**
     * True only when there is an active network that reports itself both available and connected;
     * no active network gives false.
     */
    public boolean isConnected(){
        ConnectivityManager checkConn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = checkConn.getActiveNetworkInfo();
        return net != null && net.isAvailable() && net.isConnected();
    }

    /**
     * Voice-path counterpart of the tap feedback: it always shows btnSend, and it sets the sign
     * and gives feedback only when getSign finds the speed.
     */
    private void showSend(Button btnSend, int speed)
    {
        if (btnSend.getVisibility() == View.INVISIBLE)
        {
            btnSend.setVisibility(View.VISIBLE);
        }
        // getSign returns -1 for a speed outside 10 to 150; onResults passes only speeds that
        // speedSignal.contains accepted.
        int signRes = speedSignal.getSign(String.valueOf(speed));
        if (signRes != -1) {
            lastSavedSpeedImg.setImageResource(signRes);
            if (lastSavedSpeedImg.getVisibility() == View.INVISIBLE) {
                lastSavedSpeedImg.setVisibility(View.VISIBLE);
            }

            prefHelper prefHelper = new prefHelper(this);

            if (prefHelper.getFeedbackMode().equals("1")) {
                if (vb.hasVibrator())
                    vb.vibrate(500);
            } else {
                lastSavedSpeedImg.startAnimation(animation);
            }
        }
    }
}

package org.telvinex.wmespeedhelper;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

// A simple class to handle text to speech
public class ttsSpeak implements TextToSpeech.OnInitListener{

    /**
     * Built in the constructor; onInit is called back later, so speech requested before that
     * callback is dropped.
     */
    private TextToSpeech ttsObj;
    private boolean ttsReady = false;   // Assume not ready
    private boolean ttsAllowed = true;  // Assume allowed, please.
    private String audioChannel;

    //---------------------------------------------------------
    //  Constructor -> initialise
    public ttsSpeak(Context context) {
        // Nice simple init
        ttsObj = new TextToSpeech(context, this);

        // Need to set which channel to use
        prefHelper prefHelper = new prefHelper(context); // Get the pref from the helper
        String chanChoice = prefHelper.getAudioChan(); // Get the chan which is set by user
        changeAudioChannel(chanChoice); // Store audio chan as string
    }

    //---------------------------------------------------------
    //
    // Takes in value of preference chan choice
    // and stores string number for the setting which will be put
    // in the sent hashmap

    private void changeAudioChannel(String chanChoice) {
        // A null choice throws NullPointerException here, since a switch on a String dereferences
        // it.
        switch (chanChoice) {
            case "1":
                audioChannel = String.valueOf(AudioManager.STREAM_NOTIFICATION);
                break;
            case "2":
                audioChannel = String.valueOf(AudioManager.STREAM_ALARM);
                break;
            case "3":
                audioChannel = String.valueOf(AudioManager.STREAM_MUSIC);
                break;
            case "4":
                audioChannel = String.valueOf(AudioManager.STREAM_RING);
                break;
            case "5":
                audioChannel = String.valueOf(AudioManager.STREAM_SYSTEM);
                break;
            // Any other value, including an empty string, falls back to the notification stream,
            // the same as "1".
            default:
                audioChannel = String.valueOf(AudioManager.STREAM_NOTIFICATION);
        }
    }

    /**
     * Re-reads the preference so that a changed channel applies from the next speak call.
     */
    public void changeAudioChan(Context context) {
        //
        // Need to recheck the audio channel (if user has changed pref)
        // needs the context to pass the preference helper class
        //
        prefHelper prefHelper = new prefHelper(context);        // Context -> pref manager
        String chanChoice = prefHelper.getAudioChan();          // Get the chan which is set by user
        changeAudioChannel(chanChoice);                         // Store audio chan as string
    }

    //---------------------------------------------------------
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = Locale.getDefault();
            // Only missing voice data falls back to English; any other result keeps the default
            // locale.
            if (ttsObj.isLanguageAvailable(locale)==TextToSpeech.LANG_MISSING_DATA) {
                locale = Locale.ENGLISH;
            }
            ttsObj.setLanguage(locale);
            ttsReady = true;
        } else {
            ttsReady = false;
        }
    }

    //---------------------------------------------------------
    //  Tell caller if voice is allowed
    public boolean isAllowed() {
        return ttsAllowed;
    }
    //---------------------------------------------------------
    //  Tell caller if tts is ready
    public boolean isReady() {
        return ttsReady;
    }

    //---------------------------------------------------------
    // This will allow class to speak, if not forced to shut up
    public void allow(boolean state) {
        ttsAllowed = state;     // true to allow speaking, false to prevent speaking
    }

    //---------------------------------------------------------
    //
    // Lollipop and later use a different speak method,
    // hence need to distinguish ways of talking
    //
    public void speak(String speech) {
        // Text is discarded, not queued, while speaking is disallowed or before onInit reports
        // success.
        if (ttsAllowed && ttsReady) {               // If allowed to talk then talk
            // Need a hashmap to set audio channel
            HashMap<String, String> hashTTS = new HashMap<String, String>();
            // The params map holds strings, which is why the stream constant was stored with
            // String.valueOf.
            hashTTS.put(TextToSpeech.Engine.KEY_PARAM_STREAM, audioChannel);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_ADD appends behind earlier utterances and pauses, so phrases play in call
                // order.
                Bundle params = new Bundle();
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(audioChannel));
                ttsObj.speak(speech, TextToSpeech.QUEUE_ADD, params, "");
            } else {
                ttsObj.speak(speech, TextToSpeech.QUEUE_ADD, hashTTS);
            }
        }
    }

    //---------------------------------------------------------
    //
    // Pause a bit (mainly for pausing between different sections of phrase)
    //
    public void pause(long duration) {
        // Duration is in milliseconds and is queued with QUEUE_ADD, so the silence sits between
        // the surrounding phrases.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ttsObj.playSilentUtterance(duration,TextToSpeech.QUEUE_ADD,null);
        } else {
            ttsObj.playSilence(duration,TextToSpeech.QUEUE_ADD,null);
        }
    }

    //---------------------------------------------------------
    // A cleanup -> at end, shut down tts and free up resources
    public void destroy() {
        // After shutdown this engine cannot speak again; a new ttsSpeak is needed.
        ttsObj.shutdown();
    }


}

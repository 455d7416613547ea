package org.telvinex.wmespeedhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the settings that SettingsActivity writes (res/xml/preferences.xml), with the same
 * defaults.
 */
public class prefHelper {
    private SharedPreferences myPref;

    public prefHelper(Context context) {
        myPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // "1" vibrates, anything else blinks
    public String getFeedbackMode() {
        return myPref.getString("feedbackMode", "1");
    }

    public boolean getVoiceEnabled() {
        return myPref.getBoolean("voiceEnabled", false);
    }

    // "1" notification, "2" alarm, "3" music, "4" ring, "5" system
    public String getAudioChan() {
        return myPref.getString("audioChan", "1");
    }
}

package org.telvinex.wmespeedhelper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; its keys are the ones start_activity, prefHelper, speedScroll and
 * ChatHeadService read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

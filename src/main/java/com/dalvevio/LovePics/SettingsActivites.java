/*
 * Loads the preference_screen XML resource into a PreferenceActivity when it is created.
 */
package com.dalvevio.LovePics;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the app's preference screen.
 */
public class SettingsActivites extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        addPreferencesFromResource(R.xml.preference_screen);
    }

}

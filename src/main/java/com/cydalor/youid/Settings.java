package com.cydalor.youid;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The one settings screen: every preference the app reads (res/xml/preferences.xml). */
public class Settings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A preference the app reads but this file does not declare cannot be set here.
        addPreferencesFromResource(R.xml.preferences);
    }
}

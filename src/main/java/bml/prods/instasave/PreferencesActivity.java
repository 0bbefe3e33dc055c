/*
 * Builds its screen from the preferences XML resource through the older PreferenceActivity API,
 * whose deprecated call the annotation silences.
 */
package bml.prods.instasave;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default shared preferences: media filter, grid size and folder style.
 */
public class PreferencesActivity extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

/*
 * Shows the settings screen built from the preferences XML resource.
 */
package pl.net.vallato.hrzones.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.net.vallato.hrzones.R;

/**
 * Ekran ustawień aplikacji
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

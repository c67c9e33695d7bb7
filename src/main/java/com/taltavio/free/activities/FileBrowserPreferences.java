/*
 * Opens a settings screen built from the file_browser_preferences resource; by default Android
 * keeps these values in the app's default shared preferences, where the guest mode flag is read.
 */
package com.taltavio.free.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.taltavio.free.R;

/**
 * Preference activity for the file browser
 * 
 */
public class FileBrowserPreferences extends PreferenceActivity {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.file_browser_preferences);
	}
}

package com.taltavio.free;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.taltavio.free.preferences.TaltavioPreferences;
import com.taltavio.free.utils.ContextConstants;

/**
 * Raises the once-per-launch flag that lets Taltavio offer the last-read file prompt.
 */
public class TaltavioApplication extends Application {
	private SharedPreferences mSharedPreferences;

	@Override
	public void onCreate() {
		super.onCreate();
		ContextConstants.build(this);

		// Offer the last read file dialog once per application launch.
		mSharedPreferences = this.getSharedPreferences(TaltavioPreferences.TALTAVIO_PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Taltavio clears this flag after its first check, so later activity recreations skip the
		// prompt.
		editor.putBoolean(TaltavioPreferences.FIRST_LAST_READ_DIALOG_PREF, true);
		editor.commit();

	}

}

/*
 * Stand-in for the Android licensing library's ServerManagedPolicy. It keeps the licence server's
 * last answer in the preference file named after this class and allows access only after an
 * answer of LICENSED in this run.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy implements Policy {
	private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";

	private final SharedPreferences mPreferences;
	private int mLastResponse = RETRY;

	public ServerManagedPolicy(Context context) {
		mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	@Override
	public void processServerResponse(int response) {
		mLastResponse = response;
		mPreferences.edit().putString(PREF_LAST_RESPONSE, Integer.toString(response)).commit();
	}

	@Override
	public boolean allowAccess() {
		// Unlike the library, RETRY never allows access here, and no validity or grace period
		// applies.
		return mLastResponse == LICENSED;
	}
}

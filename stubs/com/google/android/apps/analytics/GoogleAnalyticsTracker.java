/*
 * Stand-in for the Google Analytics for Mobile SDK's tracker, which no registry here serves; the
 * analytics service is not rebuilt. Page views are written to the log under the tag
 * "GoogleAnalyticsTracker" instead of being sent anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String mAccountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
	}

	public void trackPageView(String page) {
		Log.i(TAG, mAccountId + " page view: " + page);
	}

	/**
	 * Does nothing, unlike the library's, which sends stored hits and returns a boolean.
	 */
	public void dispatch() {
	}

	public void stop() {
		mAccountId = null;
	}
}

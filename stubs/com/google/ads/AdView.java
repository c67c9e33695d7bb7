/*
 * Stand-in for the AdMob SDK's com.google.ads.AdView, which no registry here serves; the ad
 * service is not rebuilt. It is a plain labelled box that Taltavio places and "loads", writing
 * each call to the log under the tag "AdView".
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * Extends TextView, whereas the library's AdView is a RelativeLayout.
 */
public class AdView extends TextView {
	private static final String TAG = "AdView";

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd");
	}

	public void stopLoading() {
		Log.i(TAG, "stopLoading");
	}

	public void destroy() {
		Log.i(TAG, "destroy");
	}
}

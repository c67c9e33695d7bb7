/*
 * Stand-in for the Android licensing library's LicenseChecker. The licence server cannot be had
 * here, so its stand-in, askServer, refuses every check: the policy records NOT_LICENSED and the
 * callback hears dontAllow. No cached answer, setting or date is consulted.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private Policy mPolicy;

	/**
	 * Unlike the library's constructor, this one takes no public key and ignores the context.
	 */
	public LicenseChecker(Context context, Policy policy) {
		mPolicy = policy;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		int response = askServer();
		mPolicy.processServerResponse(response);
		if (mPolicy.allowAccess()) {
			callback.allow(response);
		} else {
			callback.dontAllow(response);
		}
	}

	private int askServer() {
		return Policy.NOT_LICENSED;
	}

	public synchronized void onDestroy() {
		mPolicy = null;
	}
}

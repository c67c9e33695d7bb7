/*
 * Stand-in for the Android licensing library's callback type (the library is on no registry
 * here). One of the three methods answers each licence check.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}

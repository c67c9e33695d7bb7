/*
 * Stand-in for the Android licensing library's Policy type: the server's answers and how a policy
 * takes them.
 */
package com.android.vending.licensing;

public interface Policy {
	public static final int LICENSED = 0x0100;
	public static final int NOT_LICENSED = 0x0231;
	public static final int RETRY = 0x0123;

	/**
	 * The library's version also takes response data.
	 */
	public void processServerResponse(int response);

	public boolean allowAccess();
}

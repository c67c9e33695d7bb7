package com.taltavio.free.utils;

/**
 * Compile-time switches for logging, tracking and the free build, plus tracking labels, a dispatch
 * interval and a footer bar height.
 */
public class Constants {
	public static final boolean hasLogging = false;
	public static final boolean hasTracking = true;
	public static final boolean isFree = true;
	
	public static final String GA_KEY = "UA-00000000-0";
	public static final String GA_FILE_BROWSER = "File Browser";
	public static final String GA_READER = "Reader";
	public static final int GA_DISPATCH_TIMER = 20;
	public static final int FOOTER_BAR_HEIGHT = 48;
}

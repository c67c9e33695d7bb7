/*
 * Names a shared preferences file and the keys stored in it; TaltavioUtils opens this file to read
 * the root directory under ROOT_DIR_PREF.
 */
package com.taltavio.free.preferences;

public class TaltavioPreferences {
	public static final String TALTAVIO_PREF_NAME = "fileBrowserPref";
	public static final String ROOT_DIR_PREF = "rootDirPref";
	public static final String CURRENT_VERSION_PREF = "currentVersionPref";
	public static final String LAST_READ_FILE_PREF = "lastReadFilePref";
	public static final String FIRST_LAST_READ_DIALOG_PREF = "firstLastReadDialog";
}

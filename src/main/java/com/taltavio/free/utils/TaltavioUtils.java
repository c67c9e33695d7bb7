/*
 * Static helpers for external storage checks, collecting comics under a folder, converting between
 * absolute paths and paths relative to the root directory saved in preferences, hashed cache file
 * names, recursive deletion and a numeric name test. Comic detection goes through ComicFormatType
 * and the comic file filter, and the root directory comes from the preference file named in
 * TaltavioPreferences, read afresh on each call.
 */
package com.taltavio.free.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.taltavio.free.preferences.TaltavioPreferences;
import com.taltavio.free.types.ComicFormatType;
import com.taltavio.free.types.ImageFormatType;
import com.taltavio.free.utils.filters.ComicFileFilter;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TaltavioUtils {
	private static final String TAG = TaltavioUtils.class.getName();

	/**
	 * Packs storage state into two bit flags, 0x01 for read and 0x10 for write: mounted gives
	 * 0x11, read-only mounted gives 0x01, any other state gives 0.
	 */
	private static int checkExternalAvailability() {
		int result = 0;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result |= 0x01; // read
			result |= 0x10; // write
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			result |= 0x01; // read
		}
		
		return result;
	}
	
	public static boolean hasExternalReadability() {
		return (checkExternalAvailability() & 0x01) == 0x01;
	}

	public static boolean hasExternalWritability() {
		return (checkExternalAvailability() & 0x10) == 0x10;
	}

	/**
	 * Returns null, not an empty set, when root is null or not a folder; otherwise a set, possibly
	 * empty, of what the filter accepts.
	 */
	public static Set<File> getComics(File root, boolean recursive) {
		if (root == null || !root.isDirectory()) {
			return null;
		}

		ComicFileFilter cff = new ComicFileFilter();

		Set<File> set = null;
		if (!recursive) {
			// A folder that can't be listed gives null, which counts as holding no comics.
			File[] files = root.listFiles(cff);
			set = new HashSet<File>(Arrays.asList(files != null ? files : new File[0]));
		} else {
			set = new HashSet<File>();
			TaltavioUtils.getComicsRecursive(root, cff, set);
		}

		return set;
	}

	/**
	 * An entry the filter accepts is added and not walked further, so a folder accepted as a comic
	 * is never searched inside; only rejected folders are descended into, and unlistable ones are
	 * skipped.
	 */
	private static void getComicsRecursive(File root, ComicFileFilter cff,
			Set<File> set) {
		if (root == null) {
			return;
		}

		File[] files = root.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (cff.accept(file)) {
				set.add(file);
			} else if (file.isDirectory()) {
				TaltavioUtils.getComicsRecursive(file, cff, set);
			}
		}
	}

	/**
	 * Uses rootDir as given, or else as a folder under external storage, so "comics" becomes the
	 * external storage root plus "comics"; an empty location returns the root, a missing target
	 * returns null.
	 */
	public static File getFile(String rootDir, String location) {
		if (rootDir == null || rootDir.length() == 0) {
			return null;
		}

		File f = null;
		File root = new File(rootDir);
		if (root == null || !root.exists()) {
			root = Environment.getExternalStorageDirectory();
			root = new File(root, rootDir);

			if (root == null || !root.exists()) {
				return null;
			}
		}

		if (location == null || location.length() == 0) {
			f = root;
		} else {
			// Dropping one leading slash lets relative paths such as "/a/b.cbz" from
			// getRelativeFilename be joined under root.
			if (location.charAt(0) == '/') {
				location = location.substring(1);
			}
			f = new File(root, location);
			if (!f.exists()) {
				f = null;
			}
		}

		return f;
	}

	public static boolean isComic(File file) {
		if (file == null)
			return false;
		return ComicFormatType.getComicFormatTypeFromFile(file) != null;
	}
	
	/**
	 * Only the last extension counts, ignoring case: "page.TMP" is temp, "page.tmp.jpg" is not.
	 */
	public static boolean isTemp(String filename) {
		String ext = TaltavioUtils.getExtension(filename);
		if (ext != null && ext.length() > 0 && ext.equalsIgnoreCase("tmp")) {
			return true;
		}
		return false;
	}
	
	public static boolean isCoverImage(String filePath) {
		if (filePath == null || filePath.length() == 0) {
			return false;
		}

		ImageFormatType imageFormatType = ImageFormatType.getImageFormatType(filePath);
		if (imageFormatType == null) {
			return false;
		}
		
		// Only the name after the last slash is checked; it must split into exactly two parts with
		// the first equal to "cover" ignoring case: "/x/Cover.JPG" passes, "cover.page.jpg" does
		// not.
		int offset = filePath.lastIndexOf("/") != -1 ? filePath.lastIndexOf("/") + 1 : 0;  
		filePath = filePath.substring(offset);
		String[] stringArray = filePath.split("\\.");
		if (stringArray.length == 2) {
			String name = stringArray[0];
			if (name != null && name.equalsIgnoreCase("cover")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the text after the last dot: "a.b.cbz" gives "cbz", "name." gives an empty string, a
	 * name with no dot gives null.
	 */
	public static String getExtension(String filename) {
		if (filename == null || !filename.contains(".")) {
			return null;
		}
		return filename.substring(filename.lastIndexOf(".") + 1);
	}

	public static void touch(File file) {
		Date current = new Date();

		if (file != null && file.exists()) {
			file.setLastModified(current.getTime());
		}
	}

	/**
	 * MD5 of the path's bytes in the platform default charset, each byte masked to 0..255 and
	 * appended as hex, so the same path always gives the same name; null if MD5 is unavailable.
	 */
	public static String hash(String path) {
		String hashValue = null;
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(path.getBytes());
			byte[] digest = m.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & digest[i]));
			}
			hashValue = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		return hashValue;
	}

	/**
	 * Returns the file's path below the saved root, e.g. root "/sdcard/comics" and file
	 * "/sdcard/comics/a/b.cbz" give "/a/b.cbz", and the root itself gives "/"; null when no root
	 * is saved or the file lies outside it.
	 */
	public static String getRelativeFilename(Context context, File file) {
		if (file == null || !file.exists()) {
			return null;
		}

		SharedPreferences settings = context.getSharedPreferences(
				TaltavioPreferences.TALTAVIO_PREF_NAME, Context.MODE_PRIVATE);
		String rootDir = settings.getString(TaltavioPreferences.ROOT_DIR_PREF,
				null);

		if (rootDir == null || rootDir.length() == 0) {
			return null;
		}

		String filename = file.getAbsolutePath();

		// Throw out basedir and return the rest
		if (rootDir.length() > filename.length()) {
			return null;
		}

		// The prefix test ignores case, so a root saved as "/SDCard/Comics" still matches
		// "/sdcard/comics/x.cbz"; a root ending in "/" yields results without a leading slash,
		// e.g. "a/b.cbz".
		String tempDir = filename.substring(0, rootDir.length());

		// A sibling such as "/sdcard/comics2" only starts with the root's name.
		if (!tempDir.equalsIgnoreCase(rootDir) || (filename.length() > rootDir.length()
				&& !rootDir.endsWith("/") && filename.charAt(rootDir.length()) != '/')) {
			return null;
		}

		if (tempDir.length() < filename.length()) {
			return filename.substring(rootDir.length());
		} else {
			return "/";
		}
	}

	public static String getThumbnailFilename(File file) {
		String filename = TaltavioUtils.hash(file.getAbsolutePath());

		if (filename == null) {
			return null;
		}

		// Cache names are keyed on the absolute path, so a file's thumbnail "<hash>.small.png"
		// stays the same between runs.
		filename += ".small.png";

		return filename;
	}

	public static String getPageFilename(File file, int pageNum) {
		String filename = TaltavioUtils.hash(file.getAbsolutePath());
		if (filename == null) {
			return null;
		}

		// Page 3 gives "<hash>.3.png", sharing its hash with the same file's thumbnail name.
		filename += "." + pageNum + ".png";

		return filename;
	}

	/**
	 * Deletes a file, or a folder with all its contents depth first; the result is only that of
	 * deleting the given file itself, so a folder left non-empty by a failed child returns false,
	 * and a null or missing file returns true.
	 */
	public static boolean deleteFile(Context context, File file) {
		boolean retVal = true;
		if (file != null && file.exists()) {
			if (!file.isDirectory()) {
				retVal = file.delete();
			} else {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File child : files) {
						TaltavioUtils.deleteFile(context, child);
					}
				}
				// file is now an empty directory, so delete it
				retVal = file.delete();
			}

			// Inform scanner to rescan the root directory
			SharedPreferences settings = context.getSharedPreferences(
					TaltavioPreferences.TALTAVIO_PREF_NAME, Context.MODE_PRIVATE);
			String rootDir = settings.getString(TaltavioPreferences.ROOT_DIR_PREF,
					null);

			// Sent by every call that found an existing file, including each recursive call for a
			// child, so deleting a folder broadcasts once per existing entry.
			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + rootDir)));
		}

		return retVal;
	}

	/**
	 * Returns null for null or empty input; otherwise every comic and every non-comic folder
	 * reached from the given files, leaving out plain files that are not comics.
	 */
	public static Set<File> getAllFiles(Set<File> files) {
		if (files == null || files.size() == 0) {
			return null;
		}

		Set<File> results = new HashSet<File>();

		for (File f : files) {
			TaltavioUtils.getAllFilesHelper(f, results);
		}

		return results;
	}

	private static void getAllFilesHelper(File file, Set<File> results) {
		if (file == null || !file.exists()) {
			return;
		}

		// Comics are checked before folders, so a folder that counts as a directory comic is added
		// whole and not searched further.
		if (TaltavioUtils.isComic(file)) {
			results.add(file);
		} else if (file.isDirectory()) {
			results.add(file);

			File[] files = file.listFiles();
			if (files != null && files.length != 0) {
				for (File f : files) {
					TaltavioUtils.getAllFilesHelper(f, results);
				}
			}
		}
	}

	/**
	 * True only for digits with at most one dot once the last extension is cut: "12.jpg" and
	 * "1.5.png" pass, "1.2.3.jpg" and "12a.jpg" fail, and ".jpg" leaves an empty string and gives
	 * false.
	 */
	public static boolean isNumeric(String str) {
		String curNum = str;
		boolean retVal = false;

		if (curNum == null || curNum.isEmpty()) {
			return false;
		}

		if (curNum != null && curNum.contains(".")) {
			curNum = curNum.substring(0, curNum.lastIndexOf('.'));
		}

		int numOfDots = 0;
		for (int x = 0; x < curNum.length(); x++) {
			char c = curNum.charAt(x);
			if ((c >= '0' && c <= '9') || c == '.') {
				if (c == '.') {
					numOfDots++;
					if (numOfDots > 1) {
						// More than one DOT, so not a number
						retVal = false;
						break;
					}
				}
				retVal = true;
			} else {
				// Not a digit so exit
				retVal = false;
				break;
			}
		}
		return retVal;
	}
}

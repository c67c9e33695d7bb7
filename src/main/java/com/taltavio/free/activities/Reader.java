package com.taltavio.free.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taltavio.free.R;
import com.taltavio.free.dao.ComicDAO;
import com.taltavio.free.data.Comic;
import com.taltavio.free.exceptions.CorruptedFileException;
import com.taltavio.free.graphics.ImageUtils;
import com.taltavio.free.layouts.reader.ReaderLayout;
import com.taltavio.free.preferences.BrightnessType;
import com.taltavio.free.preferences.FileBrowserPreferences;
import com.taltavio.free.preferences.ReaderPreferences;
import com.taltavio.free.preferences.TaltavioPreferences;
import com.taltavio.free.utils.Constants;
import com.taltavio.free.utils.FileComparator;
import com.taltavio.free.utils.TaltavioUtils;
import com.taltavio.free.utils.NumFileComparator;
import com.taltavio.free.utils.filters.ComicFileFilter;
import com.taltavio.free.worker.PageManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The comics reader.
 * 
 */
public class Reader extends Activity {

	/**
	 * Log tag
	 */
	private static final String TAG = Reader.class.getName();

	/**
	 * The page manager
	 */
	private PageManager mPageManager;

	/**
	 * The layout
	 */
	private ReaderLayout mReaderLayout;

	/**
	 * Path to the current file, relative to the root directory
	 */
	private String mFilename;

	/**
	 * Path to the next file, relative to the root directory
	 */
	private String mNextFilename;

	/**
	 * Path to the previous file, relative to the root directory
	 */
	private String mPrevFilename;

	/**
	 * The root directory
	 */
	private String mRootDirectory;

	/**
	 * The DAO for the comic
	 */
	private ComicDAO mComicDao;

	/**
	 * The current comic
	 */
	private Comic mComic;

	/**
	 * The default shared preferences
	 */
	private SharedPreferences mDefaultPreferences;

	/**
	 * The file browser shared preferences
	 */
	private SharedPreferences mTaltavioPreferences;

	/**
	 * True if the current comic is from an intent
	 */
	private boolean mIsFromIntent = false;

	/**
	 * Started in onCreate and stopped in onDestroy.
	 */
	private GoogleAnalyticsTracker mTracker;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default preferences hold reader settings such as guest mode, brightness and
		// keep-screen-on; the named preferences hold the root directory and the last-read file.
		mDefaultPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		mTaltavioPreferences = getSharedPreferences(TaltavioPreferences.TALTAVIO_PREF_NAME,
				Context.MODE_PRIVATE);
		mRootDirectory = mTaltavioPreferences.getString(TaltavioPreferences.ROOT_DIR_PREF, null);

		// Clears any forced non-fullscreen flag before asking for fullscreen, so the two flags do
		// not conflict.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// -1 means no page was requested; it is resolved once the Comic record is loaded.
		int startingPage = -1;

		// Saved state takes priority over the intent, so a recreated activity reopens the same
		// file at the page it was on when onSaveInstanceState ran.
		if (savedInstanceState != null
				&& savedInstanceState.getString("filename") != null) {

			mFilename = savedInstanceState.getString("filename");
			mIsFromIntent = savedInstanceState.getBoolean("isFromIntent");

			if (savedInstanceState.containsKey("startingPage")) {
				startingPage = savedInstanceState.getInt("startingPage");
			}

		} else if (getIntent() != null) {

			Intent intent = getIntent();

			mFilename = intent.getStringExtra("filename");

			if (mFilename == null || mFilename.isEmpty()) {
				mFilename = Uri.decode(intent.getDataString().substring(
						"file://".length()));
				mIsFromIntent = true;
			} else {
				// A neighbour of an outside comic is passed on as an absolute path.
				mIsFromIntent = intent.getBooleanExtra("isFromIntent", false);

				if (intent.hasExtra("startingPage")) {
					startingPage = intent.getIntExtra("startingPage", -1);
				}
			}

		}

		mTracker = GoogleAnalyticsTracker.getInstance();

		// Records one reader page view and sends it at once.
		mTracker.start(Constants.GA_KEY, Constants.GA_DISPATCH_TIMER, this);
		mTracker.trackPageView(Constants.GA_READER);
		mTracker.dispatch();

		File comic = null;

		if (mIsFromIntent) {
			comic = new File(mFilename);
		} else {
			comic = TaltavioUtils.getFile(mRootDirectory, mFilename);
		}

		// A missing file ends the activity before the DAO, page manager and layout are created,
		// which is why onDestroy checks them for null.
		if (comic == null || !comic.exists()) {
			Toast.makeText(Reader.this, R.string.file_error, Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		// Stores the file together with how its path is meant (absolute or root-relative); commit
		// writes synchronously.
		SharedPreferences.Editor editor = mTaltavioPreferences.edit();
		editor.putString(TaltavioPreferences.LAST_READ_FILE_PREF, mFilename);
		editor.putBoolean("lastReadFromIntentPref", mIsFromIntent);
		editor.commit();

		// The folder part of mFilename becomes the comic's directory: /comics/a.cbz gives /comics,
		// while a.cbz (no slash) and /a.cbz (empty prefix) both end up as /.
		String path = "/";
		if (mFilename.lastIndexOf("/") != -1) {
			path = mFilename.substring(0, mFilename.lastIndexOf("/"));
		}

		if (path == null || path.length() == 0) {
			path = "/";
		}

		mComicDao = new ComicDAO(this);
		mComicDao.open();

		// Looks the comic up by the same path that was just stored; on a first opening it inserts
		// a new record and keeps the generated id so later saves update that row.
		mComic = mComicDao.fetchComic(mFilename);
		if (mComic == null) {

			mComic = new Comic();
			mComic.setName(comic.getName());
			mComic.setDirectory(path);
			mComic.setPath(mFilename);
			long id = mComicDao.createComic(mComic);

			mComic.setId(id);
		}

		// Guest mode starts at page 0, or at a page restored from saved state, and ignores stored
		// progress. An explicit page overwrites the stored one.
		if (isGuestMode()) {
			startingPage = Math.max(startingPage, 0);
		} else if (startingPage == -1) {
			// With no explicit page, reading continues at the page stored in the record.
			startingPage = (int) mComic.getCurrentPage();
		} else {
			mComic.setCurrentPage(startingPage);
		}

		// The DAO is opened only around each use; onPause and onStop reopen it to save.
		mComicDao.close();

		mNextFilename = null;
		mPrevFilename = null;

		// goes up one level
		File directory = comic.getParentFile();

		// A file without a listable parent folder gets no neighbours, so both names stay null and
		// the issue menu items are hidden.
		if (directory != null && directory.isDirectory()) {

			File[] files = directory.listFiles(new ComicFileFilter());

			if (files != null && files.length > 0) {

				List<File> fileList = Arrays.asList(files);

				// Is it ordering by number?
				boolean isAllNumeric = true;
				// Numeric ordering is used only when every name passes isNumeric; a single
				// non-numeric name switches the whole folder to FileComparator.
				for (int i = 0; i < fileList.size(); i++) {
					String fileName = fileList.get(i).getName();
					if (!TaltavioUtils.isNumeric(fileName)) {
						isAllNumeric = false;
						break;
					}
				}

				if (isAllNumeric) {
					// Arrays.asList is backed by the files array, so sorting the list reorders it
					// in place.
					Collections.sort(fileList, new NumFileComparator());
				} else {
					Collections.sort(fileList, new FileComparator());
				}

				// Finds the open comic by name in the sorted list: with a.cbz, b.cbz and c.cbz in
				// /comics and b.cbz open, i is 1, so previous is /comics/a.cbz and next is
				// /comics/c.cbz.
				for (int i = 0; i < fileList.size(); i++) {
					if (fileList.get(i).getName().equals(comic.getName())) {
						if (i > 0) {
							// Neighbour paths are built like mFilename: relative to the root, or
							// absolute for an outside comic. A "/" folder yields "/b.cbz" rather
							// than "//b.cbz".
							mPrevFilename = (path.equals("/") ? "" : path)
									+ "/" + fileList.get(i - 1).getName();
						}
						if (i < fileList.size() - 1) {
							mNextFilename = (path.equals("/") ? "" : path)
									+ "/" + fileList.get(i + 1).getName();
						}
						break;
					}
				}
			}
		}

		try {

			// The page area is the display size minus the footer bar height; wide pages may be
			// rotated when the rotate-wide preference is on.
			Display display = getWindowManager().getDefaultDisplay();

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean isRotate = preferences.getBoolean(ReaderPreferences.ROTATE_WIDE_PREF,
					ReaderPreferences.DEFAULT_ROTATE_WIDE);

			mPageManager = new PageManager(comic, startingPage, display.getWidth(),
					display.getHeight() - Constants.FOOTER_BAR_HEIGHT, isRotate);
			mReaderLayout = new ReaderLayout(this, mPageManager, mNextFilename,
					mPrevFilename);

			setContentView(mReaderLayout);

			mReaderLayout.setKeepScreenOn(mDefaultPreferences.getBoolean(
					ReaderPreferences.SCREEN_DIM_PREF, ReaderPreferences.DEFAULT_SLEEP));

			// Lets the page manager fill mComic and stamps the last-read time, unless guest mode
			// is on.
			updateComic();

			ActionBar abar = getActionBar();
			if (abar != null) {
				abar.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.action_bar_bg));
				// The title is the text after the last slash, so /comics/b.cbz shows b.cbz; the
				// bar starts hidden.
				abar.setTitle(mFilename.substring(mFilename.lastIndexOf("/") + 1));
				abar.setDisplayHomeAsUpEnabled(true);
				abar.hide();
			}

		} catch (CorruptedFileException e) {
			// Any failure while building pages or the layout closes the reader with a message; a
			// corrupted file gets its own message.
			Toast.makeText(this, R.string.file_corrupt_error, Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			Toast.makeText(this, R.string.file_error, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Checks if the guest mode is on or off
	 * 
	 * @return true if it is, false otherwise
	 */
	private boolean isGuestMode() {
		// Reports false while preferences are still unloaded.
		return mDefaultPreferences != null ? mDefaultPreferences.getBoolean(
				FileBrowserPreferences.GUEST_MODE_PREF,
				FileBrowserPreferences.DEFAULT_GUEST_MODE) : false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reader_menu, menu);

		// Hides each issue-switching item when there is no neighbour in that direction.
		if (mNextFilename == null) {
			MenuItem next = menu.findItem(R.id.menu_next_issue);
			next.setVisible(false);
		}

		if (mPrevFilename == null) {
			MenuItem prev = menu.findItem(R.id.menu_prev_issue);
			prev.setVisible(false);
		}

		int backgroundColorPref = BrightnessType.SYSTEM_DEFAULT.getId();
		MenuItem brightness = menu.findItem(R.id.menu_brightness);

		if (mDefaultPreferences == null) {
			mDefaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
		}

		// Shows the icon for the stored brightness setting; an unknown id keeps the icon from the
		// menu resource.
		backgroundColorPref = mDefaultPreferences.getInt(
				ReaderPreferences.BRIGHTNESS_PREF, backgroundColorPref);

		BrightnessType bt = BrightnessType
				.getBrightnessTypeById(backgroundColorPref);

		if (bt != null) {
			brightness.setIcon(bt.getMenuIconId());
		}

		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Repeats the icon update each time the menu is prepared, so the invalidateOptionsMenu
		// call after a brightness change shows the new icon.
		int backgroundColorPref = BrightnessType.SYSTEM_DEFAULT.getId();
		MenuItem brightness = menu.findItem(R.id.menu_brightness);

		if (mDefaultPreferences == null) {
			mDefaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
		}

		backgroundColorPref = mDefaultPreferences.getInt(
				ReaderPreferences.BRIGHTNESS_PREF, backgroundColorPref);

		BrightnessType bt = BrightnessType
				.getBrightnessTypeById(backgroundColorPref);

		if (bt != null) {
			brightness.setIcon(bt.getMenuIconId());
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_view_help:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Help");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			AlertDialog helpDialog = builder.create();
			helpDialog.setView(
					getLayoutInflater().inflate(R.layout.help_reader, null), 15,
					15, 5, 15);

			helpDialog.show();
			break;
		case R.id.menu_prev_issue:

			// Opens the neighbour in a fresh Reader at page 0 and passes isFromIntent, so an
			// absolute neighbour path is not resolved against the root; finishing this reader then
			// runs its onPause and onStop saves.
			Intent prev = new Intent(this, Reader.class);
			prev.putExtra("filename", mPrevFilename);
			prev.putExtra("isFromIntent", mIsFromIntent);
			prev.putExtra("startingPage", 0);

			startActivity(prev);
			finish();

			break;

		case R.id.menu_next_issue:

			// Same as the previous-issue case, in the other direction.
			Intent next = new Intent(this, Reader.class);
			next.putExtra("filename", mNextFilename);
			next.putExtra("isFromIntent", mIsFromIntent);
			next.putExtra("startingPage", 0);

			startActivity(next);
			finish();

			break;

		case R.id.menu_brightness:

			int backgroundColorPref = BrightnessType.SYSTEM_DEFAULT.getId();
			if (mDefaultPreferences == null) {
				mDefaultPreferences = PreferenceManager
						.getDefaultSharedPreferences(this);
			}

			backgroundColorPref = mDefaultPreferences.getInt(
					ReaderPreferences.BRIGHTNESS_PREF, backgroundColorPref);

			// Moves to the brightness type after the stored one, commits it and has the layout
			// reload its preferences.
			BrightnessType bt = BrightnessType.getNext(backgroundColorPref);

			SharedPreferences.Editor edit = mDefaultPreferences.edit();
			edit.putInt(ReaderPreferences.BRIGHTNESS_PREF, bt.getId());
			edit.commit();

			notifyPreferencesChanged();
			break;

		case R.id.menu_reader_settings:
			// This is the settings activity, not the preference-keys class of the same name
			// imported above.
			Intent readerPreference = new Intent(this,
					com.taltavio.free.activities.ReaderPreferences.class);
			startActivity(readerPreference);
			break;
		default:
			// Unhandled items go to the superclass and skip the menu refresh below.
			return super.onOptionsItemSelected(item);

		}

		// Rebuilds the menu so onPrepareOptionsMenu picks up the new brightness icon.
		invalidateOptionsMenu();

		return true;
	}

	/**
	 * True means mFilename is an absolute path rather than one relative to the root directory.
	 */
	public boolean isFromIntent() {
		return mIsFromIntent;
	}

	/**
	 * Notifies other components that the preference has been changed
	 */
	public void notifyPreferencesChanged() {

		// The layout is null when onCreate ended early.
		if (mReaderLayout != null) {
			mReaderLayout.refreshPreferences();
		}
	}

	/**
	 * Update the comic details
	 */
	public void updateComic() {

		// In guest mode mComic keeps the values it was loaded with, so the saves in onPause and
		// onStop do not move its page.
		if (!isGuestMode()) {

			mPageManager.updateComic(mComic);
			mComic.setLastReadDate(Calendar.getInstance().getTimeInMillis());

			if (mReaderLayout != null) {
				mReaderLayout.refreshPreferences();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// A file that fails the page manager's integrity test closes the reader with a message.
		if (!mPageManager.testIntegrity()) {
			Toast.makeText(this, R.string.file_error, Toast.LENGTH_LONG)
					.show();
			finish();
		}

		mPageManager.onResume();
		mReaderLayout.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Saves only once the page manager exists; onCreate reads these three keys back and
		// resumes at the saved page.
		if (mPageManager != null && mFilename != null && mFilename.length() > 0) {
			outState.putString("filename", mFilename);
			outState.putBoolean("isFromIntent", mIsFromIntent);
			outState.putInt("startingPage", mPageManager.getCurrentPageNum());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// The DAO is reopened just for this save and closed again, as in onCreate.
		mComicDao.open();
		updateComic();
		mComicDao.saveOrUpdateComic(mComic);
		mComicDao.close();

		mReaderLayout.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Performs the same save as onPause.
		mComicDao.open();
		updateComic();
		mComicDao.saveOrUpdateComic(mComic);
		mComicDao.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both may be null when onCreate finished early.
		if (mPageManager != null) {
			mPageManager.destroy();
		}

		if (mReaderLayout != null) {
			mReaderLayout.destroy();
		}

		ImageUtils.clearTempFiles(getApplicationContext());

		if (mTracker != null) {
			// Stop the tracker when it is no longer needed.
			mTracker.stop();
		}

		System.gc();
	}

}

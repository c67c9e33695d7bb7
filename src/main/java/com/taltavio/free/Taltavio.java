/*
 * Acts as the launcher screen and decides on each creation whether the stored library folder is
 * usable, sending the user to Setup if not. Otherwise it shows the main layout with breadcrumbs in
 * the action bar and an ad in the corner. It may also open up to three dialogs: thumbnail
 * progress, what's new after a version change, and an offer to resume the last-read file. State is
 * shared through two preference stores: the app-private one holds the root folder, stored version,
 * last-read file and a once-per-launch flag, and the default one holds the hide-thumbnail flag.
 * The thumbnail generator singleton gets its root in onCreate and is started in onResume;
 * buildThumbnailDialog switches its full throttle and starts a poller thread that onPause
 * interrupts.
 */
package com.taltavio.free;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentBreadCrumbs;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.taltavio.free.activities.Reader;
import com.taltavio.free.activities.Setup;
import com.taltavio.free.activities.Splash;
import com.taltavio.free.dao.ComicDAO;
import com.taltavio.free.graphics.ImageUtils;
import com.taltavio.free.preferences.FileBrowserPreferences;
import com.taltavio.free.preferences.TaltavioPreferences;
import com.taltavio.free.utils.TaltavioUtils;
import com.taltavio.free.worker.ThumbnailGeneratorSingleton;

import java.io.File;
import java.util.List;

public class Taltavio extends Activity {
	private final static String TAG = Taltavio.class.getName();
	/**
	 * Name of the preferences file that the license-test menu entry wipes before restarting at
	 * Splash.
	 */
	private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";

	/**
	 * App-private store: root folder, stored version code, last-read file and the flag that allows
	 * the resume prompt.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Default store, read here only for the flag that hides the thumbnail dialog and written when
	 * its checkbox is ticked.
	 */
	private SharedPreferences mDefaultPreferences;

	/**
	 * Dialogs are kept in fields so lifecycle callbacks and button listeners can dismiss them
	 * later.
	 */
	private AlertDialog mLRFDialog;
	private AlertDialog mPendingDialog;
	private AlertDialog mWhatsNewDialog;
	private ProgressDialog mLoadingDialog;
	private ThumbnailGeneratorSingleton mThumbnailGen;

	/**
	 * Path read from preferences; a null or empty value sends the user to Setup.
	 */
	private String mRootDirectory;
	/**
	 * Pending thumbnail count when the dialog opened; it is the progress denominator and the
	 * poller raises it if the queue grows.
	 */
	private int mStartPendingCount;

	/**
	 * String ids shown as one list entry each in the what's new dialog, current items first, then
	 * earlier ones.
	 */
	private final int WHATS_NEW_TITLE_ID = R.string.v132_title;
	private final int[] WHATS_NEW_IDS = { R.string.v132_1, R.string.v132_2,
			R.string.v132_3, R.string.v132_4 };
	private final int[] PREVIOUS_NEW_IDS = { R.string.v131_1, R.string.v131_2,
			R.string.v131_3, R.string.v131_4, R.string.v131_5, R.string.v130_1,
			R.string.v130_2, R.string.v130_3, R.string.v130_4 };

	/**
	 * Bundle key that carries mPendingDismissed across recreation, so a dismissed thumbnail dialog
	 * is not reopened after, for example, a rotation.
	 */
	private static final String DISMISS_PENDING = "dismissPending";
	private boolean mPendingDismissed = false;

	/**
	 * Shown as the action bar's custom view; getFragmentBreadCrumbs also creates one lazily.
	 */
	private FragmentBreadCrumbs mFragmentBreadCrumbs;

	/**
	 * Inflated once in onCreate, reloaded with the same request in onResume, and destroyed in
	 * onDestroy.
	 */
	private AdView mAdView;
	private AdRequest mAdRequest;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = getSharedPreferences(TaltavioPreferences.TALTAVIO_PREF_NAME,
				Context.MODE_PRIVATE);
		mDefaultPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		mRootDirectory = mPreferences.getString(TaltavioPreferences.ROOT_DIR_PREF,
				null);

		if (mRootDirectory == null || mRootDirectory.length() == 0) {
			// If the root directory isn't set it means that Setup was never run.
			Intent i = new Intent(Taltavio.this, Setup.class);
			startActivity(i);
			finish();
			// Returning after finish keeps the rest of the setup from running in an activity that
			// is already closing.
			return;
		}

		File folder = new File(mRootDirectory);
		// A stored name such as "Comics" may not exist as given, so it is retried as a child of
		// external storage before falling back to Setup.
		if (folder == null || !folder.exists()) {
			// If the storage directory doesn't exist
			// let's see if it exists in the larger scope
			File f = new File(Environment.getExternalStorageDirectory(),
					mRootDirectory);

			// If we do not, lets ask them to setup the application again.
			if (!f.exists()) {
				Intent i = new Intent(Taltavio.this, Setup.class);
				startActivity(i);
				finish();
				return;
			} else {
				// The name exists in the storage bucket, so lets just modify
				// our storage directory to actual absolute path.
				SharedPreferences.Editor editor = mPreferences.edit();
				// Persisting the absolute path lets the next launch pass the first existence check
				// directly.
				editor.putString(TaltavioPreferences.ROOT_DIR_PREF,
						f.getAbsolutePath());
				editor.commit();
			}
		}

		// Clear cached thumbnails for version codes below 30.
		try {
			int versionCode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			// This check runs on every launch while the installed version code is below 30, not
			// just once after an upgrade.
			if (versionCode < 30) {
				ImageUtils.clearImageCache(getApplicationContext());
			}
		} catch (NameNotFoundException e) {
			// Don't need to worry about this.
		}

		setContentView(R.layout.main);

		// Set up the thumbnail generator for the application.
		mThumbnailGen = ThumbnailGeneratorSingleton.INSTANCE;
		mThumbnailGen.setRootDir(TaltavioUtils.getFile(mRootDirectory, null));

		// A fresh launch has no bundle and defaults to false, so the dialog may appear.
		mPendingDismissed = (savedInstanceState != null) ? savedInstanceState
				.getBoolean(DISMISS_PENDING, false) : false;
		// The dialog is skipped if the user opted out through the hide preference or already
		// dismissed it before this recreation.
		if (!isHideThumbnailDialog() && !mPendingDismissed) {
			buildThumbnailDialog();
		}

		try {
			int currentVersion = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			// The -1 default makes a first install count as a version change too; the new code is
			// stored right away, so the dialog appears once per version.
			int previousVersion = mPreferences.getInt(
					TaltavioPreferences.CURRENT_VERSION_PREF, -1);
			if (currentVersion != previousVersion) {
				buildWhatsNew();
				SharedPreferences.Editor e = mPreferences.edit();
				e.putInt(TaltavioPreferences.CURRENT_VERSION_PREF, currentVersion);
				e.commit();
			}
		} catch (NameNotFoundException e) {
		}

		// ---- Start ActionBar Menu------
		ActionBar ab = getActionBar();
		mFragmentBreadCrumbs = new FragmentBreadCrumbs(this);
		mFragmentBreadCrumbs.setActivity(Taltavio.this);
		ab.setCustomView(mFragmentBreadCrumbs);
		ab.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.action_bar_bg));
		// Home-as-up makes the icon clickable; the click arrives as android.R.id.home in
		// onOptionsItemSelected.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME);
		// ---- End ActionBar Menu -------

		// ---- Start Ads -----
		FrameLayout main = (FrameLayout) findViewById(R.id.main);

		if (mAdView == null) {
			// Inflated with main as parent but not attached, so its layout params can be replaced
			// before it is added.
			mAdView = (AdView) getLayoutInflater().inflate(R.layout.ad_view,
					main, false);

			// Place the ad view in the bottom right corner!
			mAdView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
							| Gravity.RIGHT));

			// The ad is added and requested only when the main frame is found.
			if (main != null) {
				// Insert the ad view into the main layout.
				main.addView(mAdView);
				mAdRequest = new AdRequest();

				// Go to the server and get the new ad!
				mAdView.loadAd(mAdRequest);
			}
		}

		// ---- End Ads -----
		boolean isFirstLRDDialog = mPreferences.getBoolean(
				TaltavioPreferences.FIRST_LAST_READ_DIALOG_PREF, false);
		// Declared final so the Yes listener below can read it.
		final String lrfString = mPreferences.getString(
				TaltavioPreferences.LAST_READ_FILE_PREF, null);

		// The prompt needs both a stored file and the flag the application sets on launch; after a
		// recreation the flag is already false, so the else branch runs.
		if (lrfString != null && isFirstLRDDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.lrf_title);
			builder.setMessage("Continue reading from where you last left off \""
					+ lrfString + "\"?");

			builder.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// The loading dialog stays up until onStop dismisses it once
									// Reader covers this activity.
									mLoadingDialog = new ProgressDialog(
											Taltavio.this);
									mLoadingDialog.setIndeterminate(true);
									mLoadingDialog
											.setMessage("Loading comic...");
									mLoadingDialog.show();

									SharedPreferences.Editor editor = mPreferences
											.edit();
									// Both answers clear the flag and forget the file, so the
									// prompt is not shown again for the same entry.
									editor.putBoolean(
											TaltavioPreferences.FIRST_LAST_READ_DIALOG_PREF, false);
									editor.remove(TaltavioPreferences.LAST_READ_FILE_PREF);
									editor.commit();

									Intent i = new Intent(Taltavio.this,
											Reader.class);
									i.putExtra("filename", lrfString);
									// The stored intent flag is forwarded with a default of false
									// when it was never saved.
									i.putExtra("isFromIntent", mPreferences.getBoolean(
											"lastReadFromIntentPref", false));
									startActivity(i);
									dialog.dismiss();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									SharedPreferences.Editor editor = mPreferences
											.edit();
									editor.putBoolean(
											TaltavioPreferences.FIRST_LAST_READ_DIALOG_PREF, false);
									editor.remove(TaltavioPreferences.LAST_READ_FILE_PREF);
									editor.commit();
									dialog.cancel();
								}
							});
			mLRFDialog = builder.create();
			mLRFDialog.show();

		} else {
			// The flag is cleared even when no file is stored, so a file saved later in this
			// launch is not offered until the next launch.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(TaltavioPreferences.FIRST_LAST_READ_DIALOG_PREF, false);
			editor.commit();
		}
	}

	/**
	 * Each call resets the dismissed flag and snapshots the pending count. With nothing pending,
	 * the button reads "Okay" and no poller starts; otherwise full throttle goes on and a poller
	 * updates the dialog every three seconds.
	 */
	public void buildThumbnailDialog() {

		mPendingDismissed = false;
		mStartPendingCount = mThumbnailGen.getPendingThumbnailCount();

		final ScrollView pendingContent = (ScrollView) getLayoutInflater()
				.inflate(R.layout.thumbnail_dialog, null);

		String okButtonText = "Run in background";
		if (mStartPendingCount == 0) {
			okButtonText = "Okay";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pending_title)
				.setCancelable(true)
				.setPositiveButton(okButtonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								// The checkbox is looked up at click time because it lives in the
								// content view attached below.
								CheckBox doNotShow = (CheckBox) mPendingDialog
										.findViewById(R.id.do_not_show_thumb_dialog);

								if (doNotShow != null && doNotShow.isChecked()
										&& mDefaultPreferences != null) {
									SharedPreferences.Editor editor = mDefaultPreferences
											.edit();
									editor.putBoolean(
											FileBrowserPreferences.HIDE_THUMB_PREF,
											true);
									editor.commit();
								}

								mPendingDialog.dismiss();
								mThumbnailGen.setFullThrottle(false);
								// Saved in onSaveInstanceState so a recreated activity does not
								// reopen the dialog.
								mPendingDismissed = true;
							}
						});

		mPendingDialog = builder.create();
		// Sets the inflated content with 15 px of spacing on every side.
		mPendingDialog.setView(pendingContent, 15, 15, 15, 15);
		mPendingDialog.show();
		// Full throttle is on only while work is pending. It is turned off by the button, by the
		// poller reaching 100%, or when the poller exits for any reason.
		mThumbnailGen.setFullThrottle(mStartPendingCount > 0);

		if (mStartPendingCount > 0) {
			// Kept in mPendingPoller so onPause can interrupt the latest poller.
			mPendingPoller = new Thread() {
				@Override
				public void run() {
					boolean done = false;
					// Spinning thread to update to the view if there's still
					// work to be done.
					while (!done && mPendingDialog != null
							&& mPendingDialog.isShowing()) {
						try {
							ProgressBar pendingProgress = (ProgressBar) mPendingDialog
									.findViewById(R.id.pending_progress);

							final int currentCount = mThumbnailGen
									.getPendingThumbnailCount();

							// If the queue grows, for example from start 40 to a current count of
							// 50, the start becomes 50, so progress is 0 rather than negative.
							if (currentCount > mStartPendingCount)
								mStartPendingCount = currentCount;

							// Example: start 40 and current 10 give (30 / 40) * 100 = 75, and the
							// label reads "30 out of 40".
							final int progress = (int) (((float) (mStartPendingCount - currentCount) / (float) mStartPendingCount) * 100);

							// The label update is posted to the UI thread because this loop runs
							// on a background thread.
							runOnUiThread(new Runnable() {
								public void run() {
									TextView pendingProgressText = (TextView) mPendingDialog
											.findViewById(R.id.pending_progress_text);
									pendingProgressText
											.setText((mStartPendingCount - currentCount)
													+ " out of "
													+ mStartPendingCount);
								}
							});
							pendingProgress.setProgress(progress);
							// On reaching 100 the thread does what the button does: it stores the
							// hide preference if ticked and dismisses the dialog, and done ends
							// the loop.
							if (progress == 100) {
								mThumbnailGen.setFullThrottle(false);
								final CheckBox doNotShow = (CheckBox) mPendingDialog
										.findViewById(R.id.do_not_show_thumb_dialog);

								if (doNotShow != null && doNotShow.isChecked()
										&& mDefaultPreferences != null) {
									SharedPreferences.Editor editor = mDefaultPreferences
											.edit();
									editor.putBoolean(
											FileBrowserPreferences.HIDE_THUMB_PREF,
											true);
									editor.commit();
								}

								mPendingDialog.dismiss();
								done = true;
							}
							// Should only spin every couple seconds.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							// Simply disregard any exceptions.
						}
					}
					mThumbnailGen.setFullThrottle(false);
				}
			};
			mPendingPoller.start();
		}
	}

	private Thread mPendingPoller;

	/**
	 * Inflates a scrolling layout, adds one entry row per string id to the current and previous
	 * wrappers, and shows it in a dialog whose Okay button dismisses it. It is called on a version
	 * change and from the menu.
	 */
	public void buildWhatsNew() {

		LayoutInflater layoutInflater = getLayoutInflater();

		ScrollView whatsNewDialogContent = (ScrollView) layoutInflater
				.inflate(R.layout.whats_new, null);

		LinearLayout whatsNewWrapper = (LinearLayout) whatsNewDialogContent
				.findViewById(R.id.whats_new_wrapper);
		LinearLayout prevNewWrapper = (LinearLayout) whatsNewDialogContent
				.findViewById(R.id.previous_new_wrapper);

		for (int id : WHATS_NEW_IDS) {
			LinearLayout listEntry = (LinearLayout) layoutInflater.inflate(
					R.layout.basic_list_entry, null);
			TextView messageTextView = (TextView) listEntry
					.findViewById(R.id.message);
			messageTextView.setText(id);
			whatsNewWrapper.addView(listEntry);
		}

		for (int id : PREVIOUS_NEW_IDS) {
			LinearLayout listEntry = (LinearLayout) layoutInflater.inflate(
					R.layout.basic_list_entry, null);
			TextView messageTextView = (TextView) listEntry
					.findViewById(R.id.message);
			messageTextView.setText(id);
			prevNewWrapper.addView(listEntry);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(WHATS_NEW_TITLE_ID).setCancelable(true)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mWhatsNewDialog.dismiss();
					}
				});

		mWhatsNewDialog = builder.create();
		mWhatsNewDialog.setView(whatsNewDialogContent, 15, 15, 15, 15);
		mWhatsNewDialog.show();
	}

	/**
	 * Returns the breadcrumbs view, creating and binding one if onCreate has not.
	 */
	public FragmentBreadCrumbs getFragmentBreadCrumbs() {
		if (mFragmentBreadCrumbs == null) {
			mFragmentBreadCrumbs = new FragmentBreadCrumbs(this);
			mFragmentBreadCrumbs.setActivity(this);
		}
		return mFragmentBreadCrumbs;
	}

	/**
	 * Falls back to false when the default store is missing, so the dialog is shown.
	 */
	private boolean isHideThumbnailDialog() {
		return (mDefaultPreferences != null)
				? mDefaultPreferences.getBoolean(
						FileBrowserPreferences.HIDE_THUMB_PREF,
						FileBrowserPreferences.DEFAULT_HIDE_THUMB)
				: false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_browser_menu, menu);
		return true;
	}

	/**
	 * The dialog is dismissed before the poller is interrupted, so the poller's loop condition
	 * fails when it wakes and the thread ends.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.stopLoading();
		}
		if (mWhatsNewDialog != null)
			mWhatsNewDialog.dismiss();
		if (mPendingDialog != null)
			mPendingDialog.dismiss();
		if (mPendingPoller != null) {
			mPendingPoller.interrupt();
			mPendingPoller = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
		if (mPendingDialog != null)
			mPendingDialog.dismiss();
	}

	/**
	 * The shared generator is started on every return to the foreground, and set up here if
	 * onCreate did not assign it.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mThumbnailGen == null) {
			// In case the generator was not set up yet.
			mThumbnailGen = ThumbnailGeneratorSingleton.INSTANCE;
			mThumbnailGen.setRootDir(TaltavioUtils.getFile(mRootDirectory, null));
		}
		mThumbnailGen.start();

		if (mAdView != null) {
			mAdView.loadAd(mAdRequest);
		}
	}

	/**
	 * Releases the ad view and empties the main frame as the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLRFDialog != null)
			mLRFDialog.dismiss();
		if (mAdView != null) {
			mAdView.stopLoading();
			mAdView.destroy();
			mAdView = null;
		}

		FrameLayout main = (FrameLayout) findViewById(R.id.main);
		if (main != null) {
			main.removeAllViews();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored before the superclass call.
		outState.putBoolean(DISMISS_PENDING, mPendingDismissed);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Pops the top fragment transaction; only if the manager is null does it relaunch this
			// activity with CLEAR_TOP.
			case android.R.id.home: {
				FragmentManager fm = getFragmentManager();
				if (fm != null) {
					fm.popBackStack();
				} else {
					// App icon in action bar clicked; go home
					Intent intent = new Intent(this, Taltavio.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
				return true;
			// Opening from the menu ignores the hide preference and resets the dismissed flag.
			case R.id.menu_show_pending: {
				buildThumbnailDialog();
				return true;
			}
			case R.id.menu_clear_all_thumbnails: {
				ImageUtils.clearImageCache(getApplicationContext());
				return true;
			}
			case R.id.menu_run_setup: {
				Intent i = new Intent(this, Setup.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				return true;
			}
			case R.id.menu_view_help: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Help");
				builder.setCancelable(true);

				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog helpDialog = builder.create();
				// Spacing here is 15, 15, 5, 15 px for left, top, right and bottom.
				helpDialog.setView(getLayoutInflater().inflate(
						R.layout.help_browser, null), 15, 15, 5, 15);
				helpDialog.show();
				return true;
			}
			case R.id.menu_whats_new: {
				buildWhatsNew();
				return true;
			}
			case R.id.menu_clear_db: {
				clearDatabase();
				return true;
			}
			case R.id.menu_exception_test: {
				List<Integer> l = null;
				l.get(0);
				return true;
			}
			// Clears every entry in the PREFS_FILE store, then restarts at Splash with activities
			// above it cleared and this one finished.
			case R.id.menu_license_test: {
				SharedPreferences prefs = getSharedPreferences(
						PREFS_FILE,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				editor.clear();
				editor.commit();

				Intent i = new Intent(this, Splash.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				return true;
			}
			// Both preference files are wiped; rootDirPref is gone, so the relaunched Taltavio goes
			// straight to Setup.
			case R.id.menu_clear_preferences: {
				SharedPreferences.Editor editor = mPreferences.edit();

				editor.clear();
				editor.commit();

				editor = PreferenceManager.getDefaultSharedPreferences(this)
						.edit();
				editor.clear();
				editor.commit();

				// Relaunching with CLEAR_TOP runs the root-folder check again against the emptied
				// store.
				Intent intent = new Intent(this, Taltavio.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the DAO, resets its database and closes it, all on the calling thread; the open call
	 * must come before the reset.
	 */
	public void clearDatabase() {
		ComicDAO cDao = new ComicDAO(this);
		cDao.open();
		cDao.resetDatabase();
		cDao.close();
	}
}

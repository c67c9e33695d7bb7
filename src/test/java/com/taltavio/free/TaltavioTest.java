/*
 * Robolectric tests that drive the Taltavio home activity and the Setup activity through their
 * dialogs and menu items. Each test checks the intents started, the shared preferences written,
 * and the files or database rows left behind. setUp takes the application context, a root folder
 * from Comics.root() that holds a.cbz and b.cbz, and the "fileBrowserPref" and default preference
 * stores that the assertions read. start() builds a fresh, fully set up activity on every call, so
 * one test can launch Taltavio several times and check what is shown only once per launch or once
 * per version. find, hasText, latestDialog and click are shared helpers for walking views and
 * pressing dialog buttons. click runs Comics.idle() after each press, as start() does after setup.
 */
package com.taltavio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.taltavio.free.activities.Reader;
import com.taltavio.free.activities.Setup;
import com.taltavio.free.dao.ComicDAO;
import com.taltavio.free.data.Comic;
import com.taltavio.free.utils.ContextConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Home screen and Setup jobs, each from Taltavio's start with a root folder holding comics.
 */
@RunWith(RobolectricTestRunner.class)
public class TaltavioTest {
	private Context context;
	private File root;
	private SharedPreferences preferences;
	private SharedPreferences defaults;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		root = Comics.root();
		// In these tests "fileBrowserPref" carries rootDirPref, lastReadFilePref and
		// firstLastReadDialog, while the default store carries hideThumbnailGeneratorPref.
		preferences = context.getSharedPreferences("fileBrowserPref", Context.MODE_PRIVATE);
		defaults = PreferenceManager.getDefaultSharedPreferences(context);
		Comics.cbz(root, "a.cbz", "1.png", "2.png");
		Comics.cbz(root, "b.cbz", "1.png", "2.png");
	}

	/**
	 * Each call is a new launch through create, start, resume and visible, which is how the tests
	 * reopen the app to check the prompts that appear only once.
	 */
	private Taltavio start() {
		Taltavio taltavio = Robolectric.buildActivity(Taltavio.class).setup().get();
		Comics.idle();
		return taltavio;
	}

	/**
	 * Callers use this only where the latest dialog is an AlertDialog; any other recorded dialog
	 * would throw ClassCastException.
	 */
	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Comics.idle();
	}

	/**
	 * Searches depth-first and returns the first view in child order that is an instance of type,
	 * the starting view included, or null when none is. For a view that is not a ViewGroup, the
	 * instanceof test fails before the cast, so the loop body never runs.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void setupPicksTheRootFolder() throws Exception {
		// A root path that no longer exists makes create() hand over to Setup and finish Taltavio,
		// without the rest of the setup running.
		preferences.edit().putString("rootDirPref", "/gone").commit();
		Taltavio taltavio = Robolectric.buildActivity(Taltavio.class).create().get();
		assertEquals(Setup.class.getName(),
				shadowOf(taltavio).getNextStartedActivity().getComponent().getClassName());
		assertTrue(taltavio.isFinishing());

		// A second folder beside the comics root gives the Setup dialog three rows: the parent row
		// first, then the two folders.
		new File(Environment.getExternalStorageDirectory(), "other").mkdirs();
		Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
		ListView list = find(latestDialog().getWindow().getDecorView(), ListView.class);
		ListAdapter adapter = list.getAdapter();
		assertEquals("the parent row and the two folders", 3, adapter.getCount());

		// Row 1 is the comics folder. Clicking it enters the folder, so adapter row 1 becomes
		// a.cbz, and clicking row 0 climbs back so row 1 is comics again.
		View comicsRow = adapter.getView(1, null, list);
		assertEquals("comics", ((TextView) comicsRow.findViewById(R.id.fileName)).getText());
		list.performItemClick(comicsRow, 1, 1);
		assertEquals("a.cbz", ((File) adapter.getItem(1)).getName());
		list.performItemClick(adapter.getView(0, null, list), 0, 0);
		assertEquals("the parent row goes back up", "comics", ((File) adapter.getItem(1)).getName());

		// The setAsRoot button asks for confirmation. Accepting stores the absolute root path and
		// opens Help, and Help's OK starts Taltavio.
		adapter.getView(1, null, list).findViewById(R.id.setAsRoot).performClick();
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(root.getAbsolutePath(), preferences.getString("rootDirPref", null));
		AlertDialog help = latestDialog();
		assertEquals("Help", shadowOf(help).getTitle());
		click(help, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Taltavio.class.getName(),
				shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

		// External storage pointed at a folder that was never created has nothing to list, yet the
		// dialog still builds with the parent row.
		ShadowEnvironment.setExternalStorageDirectory(new File(root, "unmounted").toPath());
		Robolectric.buildActivity(Setup.class).setup();
		assertEquals("storage that can't be listed shows the parent row alone", 1,
				find(latestDialog().getWindow().getDecorView(), ListView.class).getAdapter()
						.getCount());
	}

	@Test
	public void lastReadComicIsOfferedOncePerLaunch() throws Exception {
		// Hiding the thumbnail dialog keeps it from being the latest dialog, so the resume prompt
		// can be read through latestDialog().
		defaults.edit().putBoolean("hideThumbnailGeneratorPref", true).commit();
		preferences.edit().putString("lastReadFilePref", "/a.cbz").commit();
		Taltavio taltavio = start();
		// The prompt quotes the stored path as given, relative to the root. Accepting starts
		// Reader with that same path in the "filename" extra.
		assertEquals("Continue reading from where you last left off \"/a.cbz\"?",
				shadowOf(latestDialog()).getMessage().toString());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent reader = shadowOf(taltavio).getNextStartedActivity();
		assertEquals(Reader.class.getName(), reader.getComponent().getClassName());
		assertEquals("/a.cbz", reader.getStringExtra("filename"));

		// A new start with a different stored file shows no dialog at all, because the prompt has
		// already been answered in this launch.
		preferences.edit().putString("lastReadFilePref", "/b.cbz").commit();
		ShadowDialog.reset();
		start();
		assertNull("not asked twice in one launch", ShadowDialog.getLatestDialog());

		// Setting firstLastReadDialog back to true arms the prompt again. Declining it removes
		// lastReadFilePref entirely.
		preferences.edit().putBoolean("firstLastReadDialog", true).commit();
		start();
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(preferences.getString("lastReadFilePref", null));

		// Opening a comic outside the root through ACTION_VIEW makes it the last read file.
		// Resuming it must still open, so the Reader built from Taltavio's intent must not finish.
		File outside = Comics.cbz(context.getFilesDir(), "outside.cbz", "1.png", "2.png");
		Robolectric.buildActivity(Reader.class, new Intent(Intent.ACTION_VIEW,
				Uri.fromFile(outside))).create();
		preferences.edit().putBoolean("firstLastReadDialog", true).commit();
		taltavio = start();
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Reader resumed = Robolectric.buildActivity(Reader.class,
				shadowOf(taltavio).getNextStartedActivity()).create().get();
		assertFalse("a comic opened from another app is resumed too", resumed.isFinishing());
	}

	@Test
	public void thumbnailProgressCountsUpAndCanStayHidden() throws Exception {
		Taltavio taltavio = start();
		// Several dialogs can be shown at start. The pending one is recognised by holding
		// R.id.pending_progress, and the last such dialog is kept.
		AlertDialog pending = null;
		for (Object dialog : ShadowDialog.getShownDialogs()) {
			if (((AlertDialog) dialog).findViewById(R.id.pending_progress) != null) {
				pending = (AlertDialog) dialog;
			}
		}
		TextView progress = (TextView) pending.findViewById(R.id.pending_progress_text);
		String first = null;
		// Polls up to 150 times, 100 ms apart (about 15 seconds), until the dialog has closed and
		// some progress text has been seen. first holds the earliest non-empty text, which may
		// already read any count from 0 to 2 out of 2.
		for (int i = 0; i < 150 && (pending.isShowing() || first == null); i++) {
			Thread.sleep(100);
			Comics.idle();
			if (first == null && progress.getText().length() > 0) {
				first = progress.getText().toString();
			}
		}
		assertTrue(first, first.matches("[0-2] out of 2"));
		assertEquals("2 out of 2", progress.getText().toString());
		assertFalse("it closes when all are done", pending.isShowing());
		// The thumbnail lands in CACHE_DIR under the name getThumbnailFilename gives for a.cbz.
		assertTrue(new File(ContextConstants.getInstance().CACHE_DIR, com.taltavio.free.utils
				.TaltavioUtils.getThumbnailFilename(new File(root, "a.cbz"))).exists());

		// Ticking the do-not-show box before OK stores hideThumbnailGeneratorPref. After that, a
		// fresh start shows no dialog, yet the menu item still opens the progress dialog.
		taltavio.buildThumbnailDialog();
		pending = latestDialog();
		((CheckBox) pending.findViewById(R.id.do_not_show_thumb_dialog)).setChecked(true);
		click(pending, AlertDialog.BUTTON_POSITIVE);
		assertTrue(defaults.getBoolean("hideThumbnailGeneratorPref", false));
		ShadowDialog.reset();
		taltavio = start();
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(taltavio).clickMenuItem(R.id.menu_show_pending);
		assertNotNull(latestDialog().findViewById(R.id.pending_progress));
	}

	@Test
	public void whatsNewOnFirstStartOfAVersionAndFromTheMenu() {
		defaults.edit().putBoolean("hideThumbnailGeneratorPref", true).commit();
		start();
		AlertDialog whatsNew = latestDialog();
		assertEquals(context.getString(R.string.v132_title), shadowOf(whatsNew).getTitle());
		// The dialog has two lists, four rows for the current version and nine for earlier ones.
		// The first current row shows R.string.v132_1.
		LinearLayout current = (LinearLayout) whatsNew.findViewById(R.id.whats_new_wrapper);
		LinearLayout previous = (LinearLayout) whatsNew.findViewById(R.id.previous_new_wrapper);
		assertEquals(4, current.getChildCount());
		assertEquals(context.getString(R.string.v132_1),
				((TextView) current.getChildAt(0).findViewById(R.id.message)).getText());
		assertEquals(9, previous.getChildCount());

		// After the reset, a second start shows nothing because this version has been seen, but
		// the menu item still opens the same dialog.
		ShadowDialog.reset();
		Taltavio taltavio = start();
		assertNull("shown once per version", ShadowDialog.getLatestDialog());
		shadowOf(taltavio).clickMenuItem(R.id.menu_whats_new);
		assertEquals(context.getString(R.string.v132_title), shadowOf(latestDialog()).getTitle());
	}

	/**
	 * Depth-first check for any TextView, the starting view included, whose text equals text. The
	 * comparison calls text.equals on the view's String, so text matches only when it is itself a
	 * String with the same characters.
	 */
	private static boolean hasText(View view, CharSequence text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (hasText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void menuItemsDoWhatTheySay() throws Exception {
		defaults.edit().putBoolean("hideThumbnailGeneratorPref", true).commit();
		Taltavio taltavio = start();

		shadowOf(taltavio).clickMenuItem(R.id.menu_view_help);
		assertEquals("Help", shadowOf(latestDialog()).getTitle());
		assertTrue(hasText(latestDialog().getWindow().getDecorView(),
				context.getString(R.string.help_directory_comics)));

		// Any file in CACHE_DIR, here one created by hand, is removed by clear all thumbnails.
		File thumbnail = new File(ContextConstants.getInstance().CACHE_DIR, "x.small.png");
		assertTrue(thumbnail.createNewFile());
		shadowOf(taltavio).clickMenuItem(R.id.menu_clear_all_thumbnails);
		assertFalse(thumbnail.exists());

		// A row written through ComicDAO must be gone after clear db. The DAO is opened afresh to
		// read it back, because the first one was closed.
		ComicDAO dao = new ComicDAO(context).open();
		Comic comic = new Comic();
		comic.setName("a.cbz");
		comic.setDirectory("/");
		comic.setPath("/a.cbz");
		dao.createComic(comic);
		dao.close();
		shadowOf(taltavio).clickMenuItem(R.id.menu_clear_db);
		dao = new ComicDAO(context).open();
		assertNull(dao.fetchComic("/a.cbz"));
		dao.close();

		// The exception test item throws NullPointerException straight out of clickMenuItem.
		assertThrows(NullPointerException.class,
				() -> shadowOf(taltavio).clickMenuItem(R.id.menu_exception_test));

		// Run setup starts Setup and finishes Taltavio, just as a missing root does at create.
		shadowOf(taltavio).clickMenuItem(R.id.menu_run_setup);
		assertEquals(Setup.class.getName(),
				shadowOf(taltavio).getNextStartedActivity().getComponent().getClassName());
		assertTrue(taltavio.isFinishing());
	}

	@Test
	public void clearPreferencesLeadsBackToSetup() {
		Taltavio taltavio = start();
		// Clearing removes rootDirPref and empties the default store. The intent Taltavio then
		// starts, built into a new activity, goes on to Setup because no root is set.
		shadowOf(taltavio).clickMenuItem(R.id.menu_clear_preferences);
		assertNull(preferences.getString("rootDirPref", null));
		assertTrue(defaults.getAll().isEmpty());
		Intent restart = shadowOf(taltavio).getNextStartedActivity();
		Activity again = Robolectric.buildActivity(Taltavio.class, restart).create().get();
		assertEquals(Setup.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adSitsBottomRightAndIsLoaded() {
		// The log is cleared first, so entry 0 under AdView comes from this start.
		ShadowLog.clear();
		Taltavio taltavio = start();
		AdView ad = (AdView) taltavio.findViewById(R.id.adView);
		// The AdView is a direct child of R.id.main, placed by FrameLayout gravity in the
		// bottom-right corner.
		assertTrue(ad.getParent() == taltavio.findViewById(R.id.main));
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT,
				((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
		assertEquals("loadAd", ShadowLog.getLogsForTag("AdView").get(0).msg);
	}
}

/*
 * Robolectric tests of the file browser inside Taltavio. They cover row titles and read badges,
 * moving between folder levels, thumbnail loading, multi-select actions, the read filter, the
 * settings screen, the folder context menu, analytics logging, and the percent and sort rules.
 * setUp hides the thumbnail dialog, stores currentVersionPref 30 in "fileBrowserPref", and fills
 * the root with b.cbz and a.cbz of three pages each, a five-image folder "pics", a folder "sub"
 * holding a two-page c.cbz, and notes.txt. The helpers list, row and rows read the level on show
 * through its GridView adapter, building each row with getView and no recycled view, and select
 * taps a row's checkbox. Progress is stored with Comics.store before start(), so it is in place
 * when the first level is listed.
 */
package com.taltavio.free.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.taltavio.free.Comics;
import com.taltavio.free.R;
import com.taltavio.free.Taltavio;
import com.taltavio.free.activities.FileBrowserPreferences;
import com.taltavio.free.activities.Reader;
import com.taltavio.free.adapters.FileBrowserViewHolder;
import com.taltavio.free.asynctasks.ThumbnailLoaderTask;
import com.taltavio.free.dao.ComicDAO;
import com.taltavio.free.data.Comic;
import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.utils.TaltavioUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * File browser jobs, each from Taltavio's start with a root folder the test fills.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	private Context context;
	private File root;
	private SharedPreferences defaults;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		root = Comics.root();
		defaults = PreferenceManager.getDefaultSharedPreferences(context);
		defaults.edit().putBoolean("hideThumbnailGeneratorPref", true).commit();
		context.getSharedPreferences("fileBrowserPref", 0).edit()
				.putInt("currentVersionPref", 30).commit();
		Comics.cbz(root, "b.cbz", "1.png", "2.png", "3.png");
		Comics.cbz(root, "a.cbz", "1.png", "2.png", "3.png");
		Comics.imageFolder(root, "pics", 5);
		File sub = new File(root, "sub");
		sub.mkdirs();
		Comics.cbz(sub, "c.cbz", "1.png", "2.png");
		new File(root, "notes.txt").createNewFile();
	}

	private Taltavio start() {
		Taltavio taltavio = Robolectric.buildActivity(Taltavio.class).setup().get();
		Comics.idle();
		return taltavio;
	}

	/** The list of the level on show: the last browser in the wrapper that is not hidden. */
	private static GridView list(Taltavio taltavio) {
		ViewGroup wrapper = (ViewGroup) taltavio.findViewById(R.id.fileBrowserWrapper);
		// Walks backwards from the last child, so the first visible one found is the last visible
		// browser. Returns null when every child is hidden.
		for (int i = wrapper.getChildCount() - 1; i >= 0; i--) {
			if (wrapper.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (GridView) wrapper.getChildAt(i).findViewById(R.id.fileBrowserList);
			}
		}
		return null;
	}

	private static View row(GridView list, int position) {
		// The row is built anew with no view to recycle, so each call reflects the adapter's data
		// at that moment rather than what the GridView last drew.
		return list.getAdapter().getView(position, null, list);
	}

	/** Each row's title, with its badge: " 66%" for a percent, " done" when finished. */
	private static String[] rows(GridView list) {
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			View row = row(list, i);
			rows[i] = ((TextView) row.findViewById(R.id.entryTitle)).getText().toString();
			// A visible readWrapper means the row has a badge. readText visible inside it gives
			// the percent, and hidden gives done. Example: a.cbz stored on page 1 of 3 reads
			// "a.cbz 66%", and b.cbz on page 2 of 3 reads "b.cbz done".
			if (row.findViewById(R.id.readWrapper).getVisibility() == View.VISIBLE) {
				TextView percent = (TextView) row.findViewById(R.id.readText);
				rows[i] += percent.getVisibility() == View.VISIBLE ? " " + percent.getText() : " done";
			}
		}
		return rows;
	}

	private static void select(GridView list, int position) {
		// Even though the row is freshly built, the click reaches the browser's selection: the
		// action bar count and the menu actions below depend on it.
		row(list, position).findViewById(R.id.checkbox).performClick();
	}

	@Test
	public void listsFoldersAndComicsWithBadgesAndWalksLevels() {
		// Stored page 1 of three pages shows 66 percent, and page 2, the last page, shows done.
		// Folders are listed before comics, and notes.txt is not listed.
		Comics.store("/a.cbz", 1);
		Comics.store("/b.cbz", 2);
		Taltavio taltavio = start();
		GridView list = list(taltavio);
		assertArrayEquals(new String[] { "pics", "sub", "a.cbz 66%", "b.cbz done" }, rows(list));

		// Clicking a comic starts Reader with its path relative to the root.
		list.performItemClick(row(list, 2), 2, 2);
		Intent reader = shadowOf(taltavio).getNextStartedActivity();
		assertEquals(Reader.class.getName(), reader.getComponent().getClassName());
		assertEquals("/a.cbz", reader.getStringExtra("filename"));

		// Clicking a folder pushes a level onto the back stack, titled with the folder's name,
		// that lists only c.cbz.
		list.performItemClick(row(list, 1), 1, 1);
		taltavio.getFragmentManager().executePendingTransactions();
		assertArrayEquals(new String[] { "c.cbz" }, rows(list(taltavio)));
		assertEquals("sub", taltavio.getFragmentManager().getBackStackEntryAt(0)
				.getBreadCrumbTitle());
		// Up pops the back stack; Robolectric's own Back only finishes the activity.
		shadowOf(taltavio).clickMenuItem(android.R.id.home);
		taltavio.getFragmentManager().executePendingTransactions();
		// Back at the root, its four rows return, and the visible GridView is the very same
		// instance as before the descent.
		assertEquals(4, list(taltavio).getAdapter().getCount());
		assertTrue(list(taltavio) == list);
	}

	@Test
	public void showsTheThumbnailOnceGenerated() throws Exception {
		// Thumbnails load one row at a time, each waiting up to ten seconds: keep a single row.
		for (String name : new String[] { "b.cbz", "pics", "sub", "notes.txt" }) {
			TaltavioUtils.deleteFile(context, new File(root, name));
		}
		Taltavio taltavio = start();
		GridView list = list(taltavio);
		View row = row(list, 0);
		// The holder is the row's tag, and its updateThumbnail flag stays true until the generated
		// thumbnail replaces the default.
		FileBrowserViewHolder holder = (FileBrowserViewHolder) row.getTag();
		// Polls up to 300 times, 100 ms apart (about 30 seconds), while the holder still flags a
		// pending thumbnail.
		for (int i = 0; i < 300 && holder.updateThumbnail; i++) {
			Thread.sleep(100);
			Comics.idle();
		}
		assertFalse("the generated thumbnail replaced the default", holder.updateThumbnail);
		File thumbnail = new File(ContextConstants.getInstance().CACHE_DIR,
				TaltavioUtils.getThumbnailFilename(new File(root, "a.cbz")));
		assertTrue(thumbnail.exists());
		// Every entry of /proc/self/fd is a link to a file this process has open, and none may
		// resolve to the thumbnail once it has been loaded. This check relies on a Linux /proc
		// file system.
		try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : open) {
				assertFalse("the loaded thumbnail file is closed again", Files.isSymbolicLink(fd)
						&& thumbnail.toPath().toRealPath().equals(Files.readSymbolicLink(fd)));
			}
		}
	}

	@Test
	public void multiSelectMarksReadAndUnreadAndDeletes() {
		Taltavio taltavio = start();
		GridView list = list(taltavio);
		// Multi-select swaps the action bar's custom view for R.id.ab_multi_select, shows every
		// row's checkbox, and cuts the options menu down to two items, toggle read among them.
		shadowOf(taltavio).clickMenuItem(R.id.menu_multi_select);
		View bar = taltavio.getActionBar().getCustomView();
		assertEquals(R.id.ab_multi_select, bar.getId());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.checkbox).getVisibility());
		MenuBuilder menu = new MenuBuilder(taltavio);
		taltavio.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals(2, menu.size());
		assertNotNull(menu.findItem(R.id.menu_toggle_read));

		// With sub and a.cbz selected the bar shows 2 and the plural string. Toggle read marks
		// a.cbz finished and also marks comics inside the selected folder read. Here that stores
		// c.cbz at page 1, the last of its two pages.
		select(list, 1);
		select(list, 2);
		assertEquals("2", ((TextView) bar.findViewById(R.id.ab_multi_select_count)).getText());
		assertEquals(context.getString(R.string.ab_multi_select_count_plural),
				((TextView) bar.findViewById(R.id.ab_multi_select_count_string)).getText());
		shadowOf(taltavio).clickMenuItem(R.id.menu_toggle_read);
		assertEquals(context.getString(R.string.mark_read_success_toast),
				ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] { "pics", "sub", "a.cbz done", "b.cbz" }, rows(list));
		ComicDAO dao = new ComicDAO(context).open();
		assertEquals(1, dao.fetchComic("/sub/c.cbz").getCurrentPage());
		dao.close();

		// One selected row uses the singular string. Toggling a comic that is already finished
		// marks it unread, and its badge disappears.
		shadowOf(taltavio).clickMenuItem(R.id.menu_multi_select);
		select(list, 2);
		assertEquals(context.getString(R.string.ab_multi_select_count_singular),
				((TextView) bar.findViewById(R.id.ab_multi_select_count_string)).getText());
		shadowOf(taltavio).clickMenuItem(R.id.menu_toggle_read);
		assertEquals(context.getString(R.string.mark_unread_success_toast),
				ShadowToast.getTextOfLatestToast());
		assertEquals("a.cbz", rows(list)[2]);

		shadowOf(taltavio).clickMenuItem(R.id.menu_multi_select);
		// The holder of row 3, b.cbz, is kept before the delete. The confirmation names b.cbz, and
		// after OK the file is gone and the level has three rows.
		select(list, 3);
		FileBrowserViewHolder deleted = (FileBrowserViewHolder) row(list, 3).getTag();
		shadowOf(taltavio).clickMenuItem(R.id.menu_delete);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("b.cbz", ((TextView) confirm.findViewById(R.id.message)).getText());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Comics.idle();
		assertFalse(new File(root, "b.cbz").exists());
		assertEquals(context.getString(R.string.delete_success_toast),
				ShadowToast.getTextOfLatestToast());
		assertEquals(3, list.getAdapter().getCount());
		// A thumbnail load queued for the deleted file ends without changing anything.
		new ThumbnailLoaderTask(deleted, null, null).executeOnExecutor(Runnable::run, deleted.file);
		Comics.idle();

		// Closing multi-select with a row still selected puts the breadcrumbs back as the custom
		// view and hides the checkboxes again.
		shadowOf(taltavio).clickMenuItem(R.id.menu_multi_select);
		select(list, 2);
		taltavio.getActionBar().getCustomView().findViewById(R.id.ab_multi_select_close)
				.performClick();
		assertTrue(taltavio.getActionBar().getCustomView() == taltavio.getFragmentBreadCrumbs());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.checkbox).getVisibility());
	}

	@Test
	public void filterHidesFinishedComicsFromMenuAndSettings() {
		// b.cbz is stored on page 2 of 3, its last page, so it counts as finished and the filter
		// drops it.
		Comics.store("/b.cbz", 2);
		Taltavio taltavio = start();
		GridView list = list(taltavio);
		// The filter is switched on while inside sub, one level below the root.
		list.performItemClick(row(list, 1), 1, 1);
		taltavio.getFragmentManager().executePendingTransactions();
		shadowOf(taltavio).clickMenuItem(R.id.menu_filter);
		assertEquals(context.getString(R.string.filter_on), ShadowToast.getTextOfLatestToast());
		// The root, shown again by Up, lists its folder again under the filter.
		shadowOf(taltavio).clickMenuItem(android.R.id.home);
		taltavio.getFragmentManager().executePendingTransactions();
		assertArrayEquals(new String[] { "pics", "sub", "a.cbz" }, rows(list));
		// Turning the filter off lists b.cbz again, making four rows.
		shadowOf(taltavio).clickMenuItem(R.id.menu_filter);
		assertEquals(context.getString(R.string.filter_off), ShadowToast.getTextOfLatestToast());
		assertEquals(4, list.getAdapter().getCount());

		// Settings starts FileBrowserPreferences, and that screen is built on its own to check
		// that each check box writes through.
		shadowOf(taltavio).clickMenuItem(R.id.menu_user_settings);
		assertEquals(FileBrowserPreferences.class.getName(), shadowOf(taltavio)
				.getNextStartedActivity().getComponent().getClassName());
		FileBrowserPreferences settings = Robolectric.buildActivity(FileBrowserPreferences.class)
				.setup().get();
		for (String key : new String[] { "guestModePref", "hideThumbnailGeneratorPref",
				"filterReadPref" }) {
			CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
			preference.setChecked(!preference.isChecked());
			// The default handed to getBoolean is the opposite of the expected value, so the check
			// fails if the key was never written.
			assertEquals(key, preference.isChecked(), defaults.getBoolean(key, !preference.isChecked()));
		}
		// A fresh start after the toggles still leaves out the finished b.cbz.
		assertArrayEquals(new String[] { "pics", "sub", "a.cbz" }, rows(list(start())));
	}

	@Test
	public void folderLongPressClearsItsThumbnails() throws Exception {
		Taltavio taltavio = start();
		GridView list = list(taltavio);
		FileBrowser browser = (FileBrowser) taltavio.getFragmentManager()
				.findFragmentById(R.id.fileBrowser);
		// A thumbnail file for c.cbz inside sub is created by hand in the cache, so the folder
		// action has something to delete.
		File thumbnail = new File(ContextConstants.getInstance().CACHE_DIR,
				TaltavioUtils.getThumbnailFilename(new File(root, "sub/c.cbz")));
		thumbnail.createNewFile();

		// Row 2 is a comic and gets no menu items. Row 1, sub, gets the clear folder thumbnails
		// item. The same menu object is reused, so the second call is checked by finding that
		// item.
		final AdapterContextMenuInfo comic = new AdapterContextMenuInfo(row(list, 2), 2, 2);
		ContextMenu menu = new ContextMenuBuilder(taltavio);
		browser.onCreateContextMenu(menu, list, comic);
		assertEquals("no menu on a comic", 0, menu.size());
		final AdapterContextMenuInfo folder = new AdapterContextMenuInfo(row(list, 1), 1, 1);
		browser.onCreateContextMenu(menu, list, folder);
		assertNotNull(menu.findItem(R.id.menu_clear_folder_thumbnails));

		// A Proxy MenuItem answers getItemId and getMenuInfo and returns null for every other
		// method. This hands onContextItemSelected the folder row without a real context menu. The
		// call returns true, and the thumbnail of the comic inside sub is deleted.
		MenuItem clear = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MenuItem.class }, (proxy, method, args) ->
						method.getName().equals("getItemId") ? R.id.menu_clear_folder_thumbnails
								: method.getName().equals("getMenuInfo") ? folder : null);
		assertTrue(browser.onContextItemSelected(clear));
		assertFalse(thumbnail.exists());
	}

	@Test
	public void reportsItsPageView() {
		ShadowLog.clear();
		start();
		// With the log cleared before start, the first GoogleAnalyticsTracker entry ends with the
		// page view for File Browser.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg
				.endsWith("page view: File Browser"));
	}

	@Test
	public void percentAndOrderRules() throws Exception {
		// Null and a current page of 0 both give 0. Page 1 of 4 gives 50 and page 3 of 4 gives
		// 100, in line with (page + 1) * 100 / pages; the same reading gives the 66 seen for page
		// 1 of 3.
		assertEquals(0, FileBrowser.getPercentComplete(null));
		Comic comic = new Comic();
		comic.setNumPages(4);
		assertEquals(0, FileBrowser.getPercentComplete(comic));
		comic.setCurrentPage(1);
		assertEquals(50, FileBrowser.getPercentComplete(comic));
		comic.setCurrentPage(3);
		assertEquals(100, FileBrowser.getPercentComplete(comic));

		// The level is emptied and refilled with comics named 10, 9 and 1, which come out as 1, 9,
		// 10, numeric rather than text order, with the folder Extras after them.
		for (String name : new String[] { "b.cbz", "a.cbz", "pics", "sub", "notes.txt" }) {
			TaltavioUtils.deleteFile(context, new File(root, name));
		}
		for (String name : new String[] { "10.cbz", "9.cbz", "1.cbz" }) {
			Comics.cbz(root, name, "1.png");
		}
		// As in Reader, only the comics decide numeric order; a plain folder does not.
		new File(root, "Extras").mkdirs();
		assertArrayEquals(new String[] { "1.cbz", "9.cbz", "10.cbz", "Extras" },
				rows(list(start())));

		// A level without comics is ordered over its folders, numerically only if all are numbers.
		for (String name : new String[] { "10.cbz", "9.cbz", "1.cbz", "Extras" }) {
			TaltavioUtils.deleteFile(context, new File(root, name));
		}
		// With names that are not all numbers, the folders come in name order regardless of case,
		// which puts avengers before Batman and Vol. 1 before Vol. 2.
		for (String name : new String[] { "Vol. 2", "Vol. 1", "avengers", "Batman" }) {
			new File(root, name).mkdirs();
		}
		assertArrayEquals(new String[] { "avengers", "Batman", "Vol. 1", "Vol. 2" },
				rows(list(start())));
	}
}

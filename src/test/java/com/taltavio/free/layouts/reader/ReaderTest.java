/*
 * Robolectric tests of Reader and the ReaderLayout it places in android.R.id.content. Reader is
 * started as the app does, with a "filename" extra relative to the root, or from another app with
 * an ACTION_VIEW file URI. setUp adds a.cbz, b.cbz and c.cbz of three pages each. start keeps the
 * ActivityController so tearDown can pause, stop and destroy a Reader left running, and tests that
 * open a second Reader destroy the first themselves. Touch tests wait in awaitNeighbours until
 * PageManager has buffered the pages around the current one, then dispatch MotionEvents straight
 * to the layout and advance the main looper by one second. Other checks read rows through
 * ComicDAO, values from the default preference store, and menus built with RoboMenu.
 */
package com.taltavio.free.layouts.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.taltavio.free.Comics;
import com.taltavio.free.R;
import com.taltavio.free.activities.Reader;
import com.taltavio.free.activities.ReaderPreferences;
import com.taltavio.free.dao.ComicDAO;
import com.taltavio.free.data.Comic;
import com.taltavio.free.preferences.BrightnessType;
import com.taltavio.free.preferences.ReadingDirectionType;
import com.taltavio.free.worker.PageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reader jobs, each starting Reader the way the app does: extra "filename", relative to the root.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	private Context context;
	private File root;
	private SharedPreferences defaults;
	/**
	 * Set by every start and read by tearDown. A test that destroys its Reader itself and sets
	 * this to null keeps tearDown away from it.
	 */
	private ActivityController<Reader> controller;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		root = Comics.root();
		defaults = PreferenceManager.getDefaultSharedPreferences(context);
		Comics.cbz(root, "a.cbz", "1.png", "2.png", "3.png");
		Comics.cbz(root, "b.cbz", "1.png", "2.png", "3.png");
		Comics.cbz(root, "c.cbz", "1.png", "2.png", "3.png");
	}

	@After
	public void tearDown() {
		// A Reader that is already finishing, such as one that closed itself on a bad file, is
		// left alone.
		if (controller != null && !controller.get().isFinishing()) {
			controller.pause().stop().destroy();
		}
	}

	private Reader start(Intent intent) {
		// Full setup followed by Comics.idle(). The new controller replaces any earlier one, so
		// callers destroy the previous Reader before starting another.
		controller = Robolectric.buildActivity(Reader.class, intent).setup();
		Comics.idle();
		return controller.get();
	}

	private Reader start(String filename) {
		return start(new Intent(context, Reader.class).putExtra("filename", filename));
	}

	private static ReaderLayout layout(Reader reader) {
		// The layout is taken as the first child of android.R.id.content, and the cast fails if
		// anything else sits there.
		return (ReaderLayout) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
	}

	private Comic stored(String path) {
		// Opens and closes its own DAO on each call. Returns null when no row has that path.
		ComicDAO dao = new ComicDAO(context).open();
		Comic comic = dao.fetchComic(path);
		dao.close();
		return comic;
	}

	/** Waits until the pages beside the current one are buffered, as a touch needs them. */
	private static void awaitNeighbours(PageManager pm) throws InterruptedException {
		// Up to 500 tries 10 ms apart, about five seconds. A missing neighbour is accepted only at
		// the end or at the beginning. The wait ends either way, so a buffer that never fills
		// surfaces in a later assertion.
		for (int i = 0; i < 500 && ((pm.getNextPageFromCache() == null && !pm.isAtEnd())
				|| (pm.getPrevPageFromCache() == null && !pm.isAtBeginning())); i++) {
			Thread.sleep(10);
		}
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Single pointer at the given x and y 100, with down time and event time both now. The
		// event is recycled after dispatch, so the view must not keep it.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, 100, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A down, one move and an up, all at or towards the target x; equal fromX and toX make a tap.
	 * Example: 250 to 50 is a 200-pixel drag and turns a page, while 250 to 200 is 50 pixels and
	 * only snaps back.
	 */
	private static void swipe(ReaderLayout layout, float fromX, float toX) throws Exception {
		awaitNeighbours(layout.getPageManager());
		touch(layout, MotionEvent.ACTION_DOWN, fromX);
		touch(layout, MotionEvent.ACTION_MOVE, toX);
		touch(layout, MotionEvent.ACTION_UP, toX);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A touch of two fingers on one line, moved together through the given spacings. */
	private static void twoFingers(View view, int action, float spacing) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// The two pointers sit symmetric about x 160 at y 200. For example, spacing 120 puts
			// them at x 100 and x 220.
			coords[i].x = 160 + (i == 0 ? -spacing / 2 : spacing / 2);
			coords[i].y = 200;
		}
		long now = SystemClock.uptimeMillis();
		// Two pointers, with meta state, button state, device, edge flags, source and flags all 0,
		// and x and y precision 1.
		MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1,
				0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static boolean bufferThreadsRunning() {
		// Scans every thread known to the JVM and reports any live one whose name begins with
		// "Buffer", whichever PageManager started it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Buffer") && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	private static String latestDialogMessage() {
		// Throws if no dialog was shown or if its message is null.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void opensEachFormatOnItsStoredPage() throws Exception {
		Comics.cbr(root, "d.cbr", "1.png", "2.png", "3.png");
		Comics.imageFolder(root, "e", 6);
		// a.cbz is stored at page 2, so it opens there. d.cbr has nothing stored and opens at 0,
		// and the six-image folder e opens as a comic of six pages.
		Comics.store("/a.cbz", 2);

		ReaderLayout cbz = layout(start("/a.cbz"));
		assertEquals(2, cbz.getPageManager().getCurrentPageNum());
		assertNotNull(cbz.getCurrentPage().getDrawable());
		// Each Reader is destroyed before the next starts, because start overwrites controller.
		controller.pause().stop().destroy();

		ReaderLayout cbr = layout(start("/d.cbr"));
		assertEquals(0, cbr.getPageManager().getCurrentPageNum());
		assertEquals(3, cbr.getPageManager().getNumPages());
		assertNotNull(cbr.getCurrentPage().getDrawable());
		controller.pause().stop().destroy();

		ReaderLayout folder = layout(start("/e"));
		assertEquals(6, folder.getPageManager().getNumPages());
		assertNotNull(folder.getCurrentPage().getDrawable());
	}

	@Test
	public void missingAndUnreadableFilesToastAndFinish() throws Exception {
		File garbage = new File(root, "garbage.cbz");
		// Three loose bytes form a file that PageManager rejects with IOException, as it is
		// neither zip nor rar.
		Files.write(garbage.toPath(), new byte[] { 1, 2, 3 });
		assertThrows("neither a zip nor a rar", IOException.class,
				() -> new PageManager(garbage, 0, 320, 400, true));
		// An archive with no entries. A missing file toasts file_error and an empty archive toasts
		// file_corrupt_error, and both make Reader finish during create().
		Comics.cbz(root, "empty.cbz");
		Intent missing = new Intent(context, Reader.class).putExtra("filename", "/gone.cbz");
		Reader reader = Robolectric.buildActivity(Reader.class, missing).create().get();
		assertEquals(context.getString(R.string.file_error), ShadowToast.getTextOfLatestToast());
		assertTrue(reader.isFinishing());

		Intent empty = new Intent(context, Reader.class).putExtra("filename", "/empty.cbz");
		reader = Robolectric.buildActivity(Reader.class, empty).create().get();
		assertEquals(context.getString(R.string.file_corrupt_error),
				ShadowToast.getTextOfLatestToast());
		assertTrue(reader.isFinishing());
	}

	@Test
	public void swipeTurnsPagesAndPauseSavesProgress() throws Exception {
		// dispPageNumPref makes each turn toast "Page n of m", counted from 1, while
		// getCurrentPageNum counts from 0.
		defaults.edit().putBoolean("dispPageNumPref", true).commit();
		Reader reader = start("/a.cbz");
		ReaderLayout layout = layout(reader);

		swipe(layout, 250, 50);
		assertEquals(1, layout.getPageManager().getCurrentPageNum());
		assertEquals("Page 2 of 3", ShadowToast.getTextOfLatestToast());
		swipe(layout, 250, 200);
		assertEquals("a short swipe only snaps back", 1,
				layout.getPageManager().getCurrentPageNum());
		// Forward to page index 2 and back again, so the toast reads Page 2 of 3 once more.
		swipe(layout, 250, 50);
		swipe(layout, 50, 250);
		assertEquals("Page 2 of 3", ShadowToast.getTextOfLatestToast());

		// pause() writes current page 1, the three pages, a positive read date, and
		// lastReadFilePref in "fileBrowserPref".
		controller.pause();
		Comic comic = stored("/a.cbz");
		assertEquals(1, comic.getCurrentPage());
		assertEquals(3, comic.getNumPages());
		assertTrue(comic.getLastReadDate() > 0);
		assertEquals("/a.cbz", context.getSharedPreferences("fileBrowserPref", 0)
				.getString("lastReadFilePref", null));
	}

	@Test
	public void tapAtTheEdgeTurnsWhenClickTurnIsOn() throws Exception {
		// With clickPageTurnPref on, a tap at x 310 turns forward and a tap at x 10 turns back.
		defaults.edit().putBoolean("clickPageTurnPref", true).commit();
		ReaderLayout layout = layout(start("/a.cbz"));
		swipe(layout, 310, 310);
		assertEquals(1, layout.getPageManager().getCurrentPageNum());
		swipe(layout, 10, 10);
		assertEquals(0, layout.getPageManager().getCurrentPageNum());
	}

	@Test
	public void rightToLeftDirectionTurnsTheOtherWay() throws Exception {
		// With turnDirectionPref "rtl", a drag to the right, from 50 to 250, turns forward.
		defaults.edit().putString("turnDirectionPref", "rtl").commit();
		ReaderLayout layout = layout(start("/a.cbz"));
		swipe(layout, 50, 250);
		assertEquals(1, layout.getPageManager().getCurrentPageNum());
	}

	@Test
	public void thumbnailPanelListsPagesAndJumps() throws Exception {
		Reader reader = start("/a.cbz");
		ReaderLayout layout = layout(reader);
		// A tap in the middle at x 160 opens the panel together with the action bar.
		swipe(layout, 160, 160);
		assertTrue("a tap opens the panel", reader.getActionBar().isShowing());

		GridView pages = (GridView) layout.findViewById(R.id.pageList);
		ListAdapter adapter = pages.getAdapter();
		assertEquals(3, adapter.getCount());
		View first = adapter.getView(0, null, pages);
		View last = adapter.getView(2, null, pages);
		// The current page's number uses page_number_blue, and every other page uses page_number.
		assertEquals(R.drawable.page_number_blue, shadowOf(first.findViewById(R.id.pageNumber)
				.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.page_number, shadowOf(last.findViewById(R.id.pageNumber)
				.getBackground()).getCreatedFromResId());

		// Clicking a page in the panel jumps to it and closes the panel.
		pages.performItemClick(last, 2, 2);
		assertEquals(2, layout.getPageManager().getCurrentPageNum());
		assertFalse(reader.getActionBar().isShowing());
		controller.pause().stop().destroy();

		// Eight images give a list long enough to scroll. The bottom button brings position 7, the
		// last, into view, and the top button returns to position 0.
		Comics.imageFolder(root, "long", 8);
		reader = start("/long");
		layout = layout(reader);
		swipe(layout, 160, 160);
		pages = (GridView) layout.findViewById(R.id.pageList);
		layout.findViewById(R.id.scroll_btm_button).performClick();
		Comics.idle();
		assertEquals("the bottom button scrolls to the last page", 7,
				pages.getLastVisiblePosition());
		assertTrue(pages.getFirstVisiblePosition() > 0);
		layout.findViewById(R.id.scroll_top_button).performClick();
		Comics.idle();
		assertEquals(0, pages.getFirstVisiblePosition());
	}

	@Test
	public void thumbnailPanelSlidesInAtEitherEdgeAndATapBesideItClosesIt() throws Exception {
		for (String orientation : new String[] { "port", "land" }) {
			// The added qualifier applies to activities built afterwards, so each orientation gets
			// a fresh Reader.
			RuntimeEnvironment.setQualifiers("+" + orientation);
			Reader reader = start("/a.cbz");
			ReaderLayout layout = layout(reader);
			View panel = layout.findViewById(R.id.pageListWrapper);
			// The expected panel width is 200 dp in pixels. At density 1.5, for example, that is
			// 300 pixels.
			int width = Math.round(200 * context.getResources().getDisplayMetrics().density);
			// A tap near an edge opens the panel there; a tap on the page beside it closes it.
			float[][] taps = { { 10, layout.getWidth() - 10 }, { layout.getWidth() - 10, 10 } };
			for (float[] tap : taps) {
				swipe(layout, tap[0], tap[0]);
				assertTrue(reader.getActionBar().isShowing());
				assertEquals(orientation, width, panel.getWidth());
				// A tap within the panel width of the left edge puts the panel at x 0; otherwise
				// the panel sits flush with the right edge. The 0.5 delta allows for rounding.
				assertEquals(tap[0] < width ? 0 : layout.getWidth() - width, panel.getX(), 0.5f);
				swipe(layout, tap[1], tap[1]);
				assertFalse(orientation, reader.getActionBar().isShowing());
				assertTrue("the closed panel leaves nothing on screen",
						panel.getX() + width <= 0 || panel.getX() >= layout.getWidth());
			}
			controller.pause().stop().destroy();
			// Nulling the controller keeps tearDown from destroying this Reader a second time.
			controller = null;
		}
	}

	@Test
	public void pinchZoomsAtMostThreeTimesAndHoldMagnifies() throws Exception {
		// big.cbz holds a single page, the image from Comics.png(400).
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root,
				"big.cbz")))) {
			zip.putNextEntry(new ZipEntry("1.png"));
			zip.write(Comics.png(400));
		}
		ReaderLayout layout = layout(start("/big.cbz"));
		// The child count before any magnifier, used as the baseline for the checks below.
		int children = layout.getChildCount();

		// One finger goes down, then a second with pointer index 1 shifted into the action.
		// Spacings of 120, 122 and 121 barely move, and the 600 ms hold adds the magnifier as one
		// extra child.
		touch(layout, MotionEvent.ACTION_DOWN, 100);
		twoFingers(layout, MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120);
		twoFingers(layout, MotionEvent.ACTION_MOVE, 122);
		Thread.sleep(600);
		twoFingers(layout, MotionEvent.ACTION_MOVE, 121);
		assertEquals("holding two fingers shows the magnifier", children + 1,
				layout.getChildCount());

		// Spreading to 200 removes the magnifier. Spacing 3000 would scale far beyond the cap, yet
		// the matrix scale stays at 3.
		twoFingers(layout, MotionEvent.ACTION_MOVE, 200);
		assertEquals("a real pinch dismisses it", children, layout.getChildCount());
		twoFingers(layout, MotionEvent.ACTION_MOVE, 3000);
		float[] values = new float[9];
		layout.getCurrentPage().getImageMatrix().getValues(values);
		assertEquals("zoom stops at 3x", 3f, values[Matrix.MSCALE_X], 0.001f);

		// After the fingers lift, polls up to 100 times, 50 ms apart, until the shown bitmap is no
		// longer PageManager's current page.
		twoFingers(layout, MotionEvent.ACTION_UP, 3000);
		Bitmap page = layout.getPageManager().getCurrentPage();
		for (int i = 0; i < 100 && ((BitmapDrawable) layout.getCurrentPage().getDrawable())
				.getBitmap() == page; i++) {
			Thread.sleep(50);
			Comics.idle();
		}
		assertTrue("the zoomed page is redrawn from the full-size image",
				((BitmapDrawable) layout.getCurrentPage().getDrawable()).getBitmap() != page);
	}

	@Test
	public void neighbourIssuesFromMenuAndLastPage() throws Exception {
		// a.cbz is first in the root, so previous issue is hidden and next issue is visible.
		Reader first = start("/a.cbz");
		RoboMenu menu = new RoboMenu(first);
		first.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_prev_issue).isVisible());
		assertTrue(menu.findItem(R.id.menu_next_issue).isVisible());
		controller.pause().stop().destroy();

		// b.cbz is stored on page 2, its last page. Previous issue starts Reader on a.cbz at page
		// 0.
		Comics.store("/b.cbz", 2);
		Reader middle = start("/b.cbz");
		menu = new RoboMenu(middle);
		middle.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_prev_issue).isVisible());
		middle.onOptionsItemSelected(menu.findItem(R.id.menu_prev_issue));
		Intent prev = shadowOf(middle).getNextStartedActivity();
		assertEquals("/a.cbz", prev.getStringExtra("filename"));
		assertEquals(0, prev.getIntExtra("startingPage", -1));

		// A forward swipe on the last page asks about the next issue, and yes starts c.cbz at page
		// 0.
		swipe(layout(middle), 250, 50);
		assertEquals("Begin reading next issue?", latestDialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		Comics.idle();
		Intent next = shadowOf(middle).getNextStartedActivity();
		assertEquals("/c.cbz", next.getStringExtra("filename"));
		assertEquals(0, next.getIntExtra("startingPage", -1));
	}

	@Test
	public void brightnessCyclesWithIconAndWindow() {
		Reader reader = start("/a.cbz");
		RoboMenu menu = new RoboMenu(reader);
		reader.onCreateOptionsMenu(menu);
		int[] icons = { R.drawable.menu_high_brightness, R.drawable.menu_low_brightness,
				R.drawable.menu_default_brightness };
		// Each press moves brightnessPref to (i + 1) % 3, giving 1, 2 and then 0. The window
		// brightness becomes 1, 0.321 and -1 in step, where -1 is BRIGHTNESS_OVERRIDE_NONE, and
		// the icon becomes high, low and default.
		float[] window = { 1f, 0.321f, -1f };
		for (int i = 0; i < 3; i++) {
			reader.onOptionsItemSelected(menu.findItem(R.id.menu_brightness));
			assertEquals((i + 1) % 3, defaults.getInt("brightnessPref", -1));
			assertEquals(window[i], reader.getWindow().getAttributes().screenBrightness, 0.001f);
			reader.onPrepareOptionsMenu(menu);
			assertEquals(icons[i], shadowOf(menu.findItem(R.id.menu_brightness).getIcon())
					.getCreatedFromResId());
		}
	}

	@Test
	public void helpMenuShowsTheReaderHelp() {
		Reader reader = start("/a.cbz");
		// The item is added to a fresh RoboMenu only to carry the id menu_view_help into
		// onOptionsItemSelected.
		reader.onOptionsItemSelected(new RoboMenu(reader).add(0, R.id.menu_view_help, 0, "Help"));
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals("Help", shadowOf(help).getTitle());
	}

	@Test
	public void settingsScreenStoresEveryKey() {
		ReaderPreferences screen = Robolectric.buildActivity(ReaderPreferences.class).setup().get();
		String[] ints = { "pageTurnPref", "menuLongPressPref", "magnifyWindowPref",
				"magnifySourcePref", "magOffsetHPref", "magOffsetVPref", "lowBrightnessPref",
				"highBrightnessPref" };
		String[] booleans = { "clickPageTurnPref", "fitToWidthPref", "rotateWidePref",
				"dispPageNumPref", "screenDimPref", "dimNotifBarPref", "disableLandscapePref" };
		for (String key : ints) {
			((SeekBarPreference) screen.findPreference(key)).setProgress(70);
			assertEquals(key, 70, defaults.getInt(key, -1));
		}
		for (String key : booleans) {
			CheckBoxPreference preference = (CheckBoxPreference) screen.findPreference(key);
			preference.setChecked(!preference.isChecked());
			// The opposite default makes a key that was never written fail the check.
			assertEquals(key, preference.isChecked(), defaults.getBoolean(key, !preference.isChecked()));
		}
		ListPreference direction = (ListPreference) screen.findPreference("turnDirectionPref");
		// The list value "rtl" reads back through the store as RIGHT_TO_LEFT.
		direction.setValue("rtl");
		assertEquals(ReadingDirectionType.RIGHT_TO_LEFT, ReadingDirectionType
				.getReadingDirectionTypeByValue(defaults.getString("turnDirectionPref", null)));
	}

	@Test
	public void guestModeStartsAtFirstPageAndSavesNothing() throws Exception {
		defaults.edit().putBoolean("guestModePref", true).commit();
		// a.cbz is stored at page 2, and its read date is kept for the end. In guest mode it opens
		// at 0.
		long readDate = Comics.store("/a.cbz", 2).getLastReadDate();
		ReaderLayout layout = layout(start("/a.cbz"));
		assertEquals(0, layout.getPageManager().getCurrentPageNum());
		swipe(layout, 250, 50);
		// A recreate, as on rotation, keeps page 1. Then pause leaves the stored page 2 and the
		// read date unchanged.
		controller.recreate();
		Comics.idle();
		assertEquals("a rotation keeps the page", 1,
				layout(controller.get()).getPageManager().getCurrentPageNum());
		controller.pause();
		assertEquals(2, stored("/a.cbz").getCurrentPage());
		assertEquals(readDate, stored("/a.cbz").getLastReadDate());
	}

	@Test
	public void opensAComicFromAnotherApp() throws Exception {
		// Both issues sit outside the root in getFilesDir, with a space and a # in their names.
		File outside = new File(context.getFilesDir(), "Issue #1.cbz");
		Comics.cbz(context.getFilesDir(), outside.getName(), "1.png", "2.png");
		Comics.cbz(context.getFilesDir(), "Issue #2.cbz", "1.png", "2.png", "3.png");
		Reader reader = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside)));
		assertEquals(2, layout(reader).getPageManager().getNumPages());

		controller.recreate();
		Comics.idle();
		reader = controller.get();
		assertFalse("a rotation keeps it open", reader.isFinishing());
		assertEquals(2, layout(reader).getPageManager().getNumPages());

		RoboMenu menu = new RoboMenu(reader);
		reader.onCreateOptionsMenu(menu);
		// Next issue from Issue #1 opens Issue #2 from the same folder, which has three pages.
		reader.onOptionsItemSelected(menu.findItem(R.id.menu_next_issue));
		Reader next = start(shadowOf(reader).getNextStartedActivity());
		assertFalse("its next issue opens too", next.isFinishing());
		assertEquals(3, layout(next).getPageManager().getNumPages());
	}

	@Test
	public void versionThreeDatabaseGetsRelativePaths() {
		File db = context.getDatabasePath("taltavio.db");
		db.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null);
		// A table with absolute directory and path values, saved with user_version 3.
		old.execSQL("CREATE TABLE comic (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
				+ " directory TEXT NOT NULL, path TEXT NOT NULL, current_page INTEGER NOT NULL,"
				+ " num_pages INTEGER NOT NULL, last_read_date INTEGER NOT NULL)");
		ContentValues values = new ContentValues();
		values.put("name", "a.cbz");
		values.put("directory", root.getAbsolutePath());
		values.put("path", new File(root, "a.cbz").getAbsolutePath());
		values.put("current_page", 1);
		values.put("num_pages", 3);
		values.put("last_read_date", 1);
		old.insert("comic", null, values);
		old.setVersion(3);
		old.close();

		// Opening it through ComicDAO finds the row under the relative path /a.cbz, with directory
		// "/" and the stored page kept.
		Comic comic = stored("/a.cbz");
		assertNotNull(comic);
		assertEquals("/", comic.getDirectory());
		assertEquals(1, comic.getCurrentPage());
	}

	@Test
	public void rulesTheReaderRestsOn() throws Exception {
		ReaderLayoutPreferences preferences = layout(start("/c.cbz")).getPreferences();
		// The defaults are 80, 300 and 60. With pageTurnPref 100, magnifyWindowPref 0 and
		// magnifySourcePref 100, the same object then gives 130, 200 and 220, so the values are
		// read from the store on every call.
		assertEquals(80, preferences.getPageTurnTolerance());
		assertEquals(300, preferences.getMagnifyWindow());
		assertEquals(60, preferences.getMagnifySource());
		defaults.edit().putInt("pageTurnPref", 100).putInt("magnifyWindowPref", 0)
				.putInt("magnifySourcePref", 100).commit();
		assertEquals(130, preferences.getPageTurnTolerance());
		assertEquals(200, preferences.getMagnifyWindow());
		assertEquals(220, preferences.getMagnifySource());

		// A PageManager opened at index 2 of three is at the end: the previous page is buffered,
		// there is no next page, and advancePage returns false.
		PageManager atEnd = new PageManager(new File(root, "c.cbz"), 2, 320, 400, true);
		awaitNeighbours(atEnd);
		assertTrue(atEnd.isAtEnd());
		assertNotNull(atEnd.getPrevPageFromCache());
		assertNull(atEnd.getNextPageFromCache());
		assertFalse(atEnd.advancePage());

		// 2.png is replaced by a link to a file that does not exist. Every Buffer thread must
		// still end within 300 tries of 10 ms.
		File broken = Comics.imageFolder(root, "broken", 5);
		File page = new File(broken, "2.png");
		page.delete();
		Files.createSymbolicLink(page.toPath(), new File(broken, "gone.png").toPath());
		new PageManager(broken, 0, 320, 400, true);
		for (int i = 0; i < 300 && bufferThreadsRunning(); i++) {
			Thread.sleep(10);
		}
		assertFalse("a page that never decodes is given up", bufferThreadsRunning());

		// Lookup by value ignores case, so "RTL" matches like "rtl". An unknown value or id gives
		// null, and getNext(2) wraps round to SYSTEM_DEFAULT.
		assertEquals(ReadingDirectionType.RIGHT_TO_LEFT,
				ReadingDirectionType.getReadingDirectionTypeByValue("RTL"));
		assertNull(ReadingDirectionType.getReadingDirectionTypeByValue("up"));
		assertEquals(BrightnessType.SYSTEM_DEFAULT, BrightnessType.getNext(2));
		assertNull(BrightnessType.getBrightnessTypeById(7));
	}
}

/*
 * Prints what a user would see at start instead of asserting it. Splash is launched and the main
 * looper idled, so the licence answer and its dialog are shown. If the root property is set, it is
 * stored as the root folder and Taltavio is built; every adapter row is then rendered and printed
 * with its read badge.
 */
package com.taltavio.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.taltavio.free.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The app's start, as a device does it: the launcher opens Splash, and the screen's texts are
 * printed. With -Droot=DIR, Taltavio is then opened on that folder and the library's rows are
 * printed. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		Activity splash = Robolectric.buildActivity(Splash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		printScreen(splash);

		String root = System.getProperty("root");
		// Without a root, only the splash screen is printed.
		if (root == null || root.isEmpty()) {
			return;
		}
		splash.getSharedPreferences("fileBrowserPref", Context.MODE_PRIVATE).edit()
				.putString("rootDirPref", new File(root).getAbsolutePath()).commit();
		Activity taltavio = Robolectric.buildActivity(Taltavio.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		printScreen(taltavio);

		GridView list = (GridView) taltavio.findViewById(R.id.fileBrowserList);
		// Gives the grid a fixed 1080 by 1920 size before rows are built against it.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows come straight from the adapter with no view to reuse, so each one is built
			// fresh.
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.entryTitle);
			TextView percent = (TextView) row.findViewById(R.id.readText);
			// No badge when the read wrapper is hidden, the percent text when that text shows, and
			// finished when the wrapper shows without it.
			String badge = row.findViewById(R.id.readWrapper).getVisibility() != View.VISIBLE ? ""
					: percent.getVisibility() == View.VISIBLE ? "  [" + percent.getText() + "]"
							: "  [finished]";
			System.out.println("  row: " + title.getText() + badge);
		}
	}

	private static void printScreen(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": "
				+ activity.getTitle());
		printTexts(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only showing dialogs whose theme wrapper sits on this activity are printed, so a
			// dialog from an earlier screen is not printed again.
			if (dialog.isShowing() && dialog.getContext() instanceof android.view.ContextThemeWrapper
					&& ((android.view.ContextThemeWrapper) dialog.getContext()).getBaseContext() == activity) {
				System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle());
				printTexts(dialog.getWindow().getDecorView());
			}
		}
	}

	private static void printTexts(View view) {
		// A hidden view hides its children too, so none of them is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("    " + ((TextView) view).getText());
		}
		// Grid children are skipped because the rows are printed one by one in start.
		if (view instanceof ViewGroup && !(view instanceof GridView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

/*
 * Robolectric tests of the licence flow. Here the check ends in dontAllow, so the launcher must
 * show the refusal dialog and start nothing. The second test checks that Taltavio's licence-test
 * menu item wipes the stored policy and goes back to Splash.
 */
package com.taltavio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.taltavio.free.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void launcherShowsRefusalAndQuitFinishes() {
		Splash splash = Robolectric.buildActivity(Splash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The callback is posted, so the dialog appears only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle());
		assertEquals(splash.getString(R.string.dont_allow),
				((TextView) splash.findViewById(R.id.status_text)).getText().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Quit finishes the activity without starting the buy intent or Taltavio.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void licenceTestClearsThePolicyAndRestartsAtSplash() throws Exception {
		// Registers a root folder before Taltavio starts.
		Comics.root();
		Taltavio taltavio = Robolectric.buildActivity(Taltavio.class).setup().get();
		SharedPreferences policy = taltavio.getSharedPreferences(
				"com.android.vending.licensing.ServerManagedPolicy", Context.MODE_PRIVATE);
		// Any entry makes the policy file non-empty, so the emptiness check below shows that it
		// was cleared.
		policy.edit().putString("lastResponse", "256").commit();
		shadowOf(taltavio).clickMenuItem(R.id.menu_license_test);
		assertTrue(policy.getAll().isEmpty());
		Intent splash = shadowOf(taltavio).getNextStartedActivity();
		// The restart target is Splash, and Taltavio finishes itself.
		assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
		assertTrue(taltavio.isFinishing());
	}
}

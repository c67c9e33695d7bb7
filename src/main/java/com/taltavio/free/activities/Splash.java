/*
 * Launcher screen that starts a licence check in onCreate and then waits for the checker's
 * callback. Each answer is posted to mHandler and applied on the UI thread. Allow opens Taltavio
 * and finishes. dontAllow sets the refusal text and shows the dialog built in onCreateDialog. An
 * application error only shows its code in mStatusText. The checker lives in mChecker from
 * onCreate until onDestroy hands the end of the activity on to it.
 */
package com.taltavio.free.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.taltavio.free.R;
import com.taltavio.free.Taltavio;

/**
 * Launcher activity. It shows the logo while the licence is checked, opens Taltavio when the
 * check allows it and otherwise offers to buy the app or quit.
 */
public class Splash extends Activity {

	/**
	 * Id passed to showDialog; onCreateDialog builds the same dialog whatever id it is given.
	 */
	private static final int DIALOG_UNLICENSED = 0;

	private TextView mStatusText;
	/**
	 * Created in onCreate on the UI thread, so the runnables posted to it run there.
	 */
	private Handler mHandler;
	private LicenseChecker mChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		mStatusText = (TextView) findViewById(R.id.status_text);
		mStatusText.setText(R.string.checking_license);
		mHandler = new Handler();

		// ServerManagedPolicy keeps the server's answers in this app's preferences between checks.
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this));
		mChecker.checkAccess(new SplashLicenseCheckerCallback());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Not cancelable, so Back cannot dismiss it: the user must either buy or quit.
		return new AlertDialog.Builder(this)
				.setTitle(R.string.unlicensed_dialog_title)
				.setMessage(R.string.unlicensed_dialog_body)
				.setCancelable(false)
				.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the market listing for this app's own package name, then finishes
						// so the user does not come back to the splash.
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + getPackageName()));
						startActivity(marketIntent);
						finish();
					}
				})
				.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mChecker.onDestroy();
	}

	/**
	 * The checker may answer from another thread, so each answer is handed to the UI thread.
	 */
	private class SplashLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow(int reason) {
			mHandler.post(new Runnable() {
				public void run() {
					mStatusText.setText(R.string.allow);
					startActivity(new Intent(Splash.this, Taltavio.class));
					finish();
				}
			});
		}

		public void dontAllow(int reason) {
			mHandler.post(new Runnable() {
				public void run() {
					mStatusText.setText(R.string.dont_allow);
					showDialog(DIALOG_UNLICENSED);
				}
			});
		}

		public void applicationError(final int errorCode) {
			mHandler.post(new Runnable() {
				public void run() {
					// No dialog and no navigation follow: the splash stays on screen with the
					// error code shown.
					mStatusText.setText(getString(R.string.application_error, errorCode));
				}
			});
		}
	}
}

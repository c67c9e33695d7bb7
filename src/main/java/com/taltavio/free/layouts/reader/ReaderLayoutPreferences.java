/*
 * Reads the reader's settings from the default SharedPreferences and turns them into values the
 * ReaderLayout applies. Most numeric settings are seekbar values divided by SEEKBAR_MAX (100) and
 * mapped onto pixel sizes, offsets or window brightness. setSystemPreferences applies the
 * screen-on flag, notification-bar dimming and brightness in one call. Every getter reads the
 * store on each call, so changed settings take effect on the next read, and fit-to-width can be
 * overridden at runtime.
 */
package com.taltavio.free.layouts.reader;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.taltavio.free.preferences.BrightnessType;
import com.taltavio.free.preferences.ReaderPreferences;
import com.taltavio.free.preferences.ReadingDirectionType;

/**
 * 
 * This class manages interaction between certain ReaderLayout UI components
 * and the app's settings/preferences. It gets values set by the user in the
 * context of the ReaderLayout as needed, and modifies them as per the settings.
 * 
 *
 */
public class ReaderLayoutPreferences {
	
	private static final String TAG = ReaderLayoutPreferences.class.getName();
	
	// Correct values for the Preference widgets
	private final int SEEKBAR_MAX = 100;
	/**
	 * Upper end of the long-press mapping; a seekbar value of 100 gives 200.
	 */
	private final int MENU_LONG_PRESS_MAX = 200;
	private final int PAGE_TURN_TOLERANCE_MIN = 30;
	private final int PAGE_TURN_TOLERANCE_MAX = 100;
	private final int MAGNIFY_WINDOW_MIN = 200;
	private final int MAGNIFY_WINDOW_MAX = 200;
	private final int MAGNIFY_SOURCE_MIN = 20;
	private final int MAGNIFY_SOURCE_MAX = 200;
	/**
	 * Offsets are the seekbar's distance from its midpoint times -2, so values right of centre
	 * give negative offsets.
	 */
	private final float MAGNIFY_OFFSET_SCALE = -2;
	/**
	 * Floor of the brightness mapping, so a seekbar value of 0 still gives 0.03 rather than 0.
	 */
	private final float BRIGHTNESS_MIN = 0.03f;
	
	private ReaderLayout mReaderLayout;
	private SharedPreferences mPreferences;
	/**
	 * Null means no override, and the stored preference decides.
	 */
	private Boolean mFitToWidthOverride = null;
	
	public ReaderLayoutPreferences(ReaderLayout readerLayout) {
		mReaderLayout = readerLayout;
		
		// The store comes from the layout's context and is shared by all getters in this class.
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(mReaderLayout.getContext());
		}
	}
	
	// SYSTEM PREFERENCES
	
	/** Applies the system-level settings: screen sleep, notification bar and brightness
	 **/
	@SuppressLint("NewApi")
	public void setSystemPreferences() {
		// Keeps the screen on while the layout is shown when the sleep-disable preference is set.
		mReaderLayout.setKeepScreenOn(isDisableSleep());
		
		// Dim the notification bar if the user asked for it
		setDimNotifBar(mReaderLayout);
		
		setScreenBrightness();
	}
	
	@SuppressLint("NewApi")
	private void setDimNotifBar(View view) {
		if (isDimNotifBar()) {
			// Low profile dims the system bars, and VISIBLE clears that flag again.
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}
	
	/**
	 * @return true if the user disabled landscape orientation
	 */
	public boolean isDisableLandscape() {
		return mPreferences.getBoolean(ReaderPreferences.DISABLE_LANDSCAPE_PREF, ReaderPreferences.DEFAULT_DISABLE_LANDSCAPE);
	}
	
	/**
	 * Does nothing when the layout has no activity. A brightness of -1 leaves the system in
	 * control. Any other value maps from the seekbar to a window brightness: 50 becomes 0.5 * 0.97
	 * + 0.03 = 0.515, 0 becomes 0.03 and 100 becomes 1.0. Anything above 100 is clamped to 1.
	 */
	private void setScreenBrightness() {
		if (mReaderLayout.getReaderActivity() != null) {
			int brightness = getBrightness();
			if (brightness == -1) {
				WindowManager.LayoutParams windowLP = new WindowManager.LayoutParams();
		        windowLP.screenBrightness = -1;
		        mReaderLayout.getReaderActivity().getWindow().setAttributes(windowLP);
			} else {
				float screenBrightness = ((float) brightness) / SEEKBAR_MAX;
				screenBrightness = (screenBrightness * (1 - BRIGHTNESS_MIN)) + BRIGHTNESS_MIN;
				if (screenBrightness > 1) {
					screenBrightness = 1;
				}
				WindowManager.LayoutParams windowLP = new WindowManager.LayoutParams();
		        windowLP.screenBrightness = screenBrightness;
		        mReaderLayout.getReaderActivity().getWindow().setAttributes(windowLP);
			}
		}
	}
	
	// READER PREFERENCES
	
	public boolean isRotateWide() {
		return mPreferences.getBoolean(ReaderPreferences.ROTATE_WIDE_PREF, ReaderPreferences.DEFAULT_ROTATE_WIDE);
	}
	
	public int getPageTurnTolerance() {
		float pageTurnTolerance = mPreferences.getInt(ReaderPreferences.PAGE_TURN_TOLERANCE_PREF,
				ReaderPreferences.DEFAULT_PAGE_TURN_TOLERANCE);
		// The stored int is read into a float so the division keeps fractions; 50 gives 30 + 0.5 *
		// 100 = 80.
		return (int)(PAGE_TURN_TOLERANCE_MIN + ((pageTurnTolerance / SEEKBAR_MAX) * PAGE_TURN_TOLERANCE_MAX));
	}
	
	/**
	 * 200 + (200 * t) where t is prefVal / 100
	 */
	public int getMagnifyWindow() {
		// A stored value of 50 gives 200 + 0.5 * 200 = 300.
		return (int) (MAGNIFY_WINDOW_MIN + ((mPreferences.getInt(ReaderPreferences.MAGNIFY_WINDOW_SIZE_PREF, ReaderPreferences.DEFAULT_MAGNIFY_WINDOW) / (float) SEEKBAR_MAX) * MAGNIFY_WINDOW_MAX));
	}
	
	/**
	 * 20 + (200 * t) where t is prefVal / 100
	 */
	public int getMagnifySource() {
		float magnifySource = mPreferences.getInt(ReaderPreferences.MAGNIFY_SOURCE_SIZE_PREF,
				ReaderPreferences.DEFAULT_MAGNIFY_SOURCE) / (float) SEEKBAR_MAX;
        // A stored value of 50 gives 20 + 200 * 0.5 = 120.
        return (int) (MAGNIFY_SOURCE_MIN + (MAGNIFY_SOURCE_MAX * magnifySource));
	}
	
	public int getMenuLongPress() {
		float menuLongPress = mPreferences.getInt(ReaderPreferences.MENU_LONG_PRESS_PREF,
				ReaderPreferences.DEFAULT_MENU_LONG_PRESS) / (float) SEEKBAR_MAX;
		// A stored value of 50 gives 200 * 0.5 = 100.
		return (int) (MENU_LONG_PRESS_MAX * menuLongPress);
	}
	
	public int getMagOffsetY() {
		int magOffsetY = mPreferences.getInt(ReaderPreferences.MAG_OFFSET_V_PREF, SEEKBAR_MAX / 2);
		// The default of 50 is the midpoint and gives 0; 75 gives (75 - 50) * -2 = -50, and 0
		// gives 100.
		return (int) ((magOffsetY - (SEEKBAR_MAX / 2)) * MAGNIFY_OFFSET_SCALE);
	}
	
	public int getMagOffsetX() {
		int magOffsetX = mPreferences.getInt(ReaderPreferences.MAG_OFFSET_H_PREF, SEEKBAR_MAX / 2);
		// Same mapping as getMagOffsetY, applied to the horizontal preference.
		return (int) ((magOffsetX - (SEEKBAR_MAX / 2)) * MAGNIFY_OFFSET_SCALE);
	}
	
	public boolean isDisableSleep() {
		return mPreferences.getBoolean(ReaderPreferences.SCREEN_DIM_PREF, ReaderPreferences.DEFAULT_SLEEP);
	}
	
	/**
	 * @return the reading direction chosen by the user
	 */
	public ReadingDirectionType getReadingDirection() {
		// Falls back to left-to-right when nothing is stored.
		return ReadingDirectionType.getReadingDirectionTypeByValue(
				mPreferences.getString(ReaderPreferences.TURN_DIRECTION_PREF, ReadingDirectionType.LEFT_TO_RIGHT.getValue()));
	}
	
	public boolean isClickPageTurn() {
		return mPreferences.getBoolean(ReaderPreferences.CLICK_PAGE_TURN_PREF,
				ReaderPreferences.DEFAULT_CLICK_PAGE_TURN);
	}
	
	public boolean isDimNotifBar() {
		return mPreferences.getBoolean(ReaderPreferences.DIM_NOTIF_BAR_PREF, ReaderPreferences.DEFAULT_DIM_NOTIF_BAR);
	}
	
	public boolean isDisplayPageNum() {
		return mPreferences.getBoolean(ReaderPreferences.DISP_PAGE_NUM_PREF,
				ReaderPreferences.DEFAULT_DISP_PAGE_NUM);
	}
	
	public boolean isFitToWidth() {
		boolean fitToWidth = mPreferences.getBoolean(ReaderPreferences.FIT_TO_WIDTH_PREF, ReaderPreferences.DEFAULT_FIT_TO_WIDTH);
		// A non-null override wins over the stored preference.
		if (mFitToWidthOverride != null) {
			fitToWidth = mFitToWidthOverride;
		}
		return fitToWidth;
	}
	
	/**
	 * Overrides the Fit to Width preference; null falls back to the preference.
	 */
	public void setFitToWidthOverride(Boolean override) {
		mFitToWidthOverride = override;
	}
	
	public int getBrightness() {
		// The mode is stored as a BrightnessType id. Low and high read their own levels,
		// defaulting to 30 and 100. Any other id, including the system default, returns -1, which
		// setScreenBrightness treats as leaving brightness to the system.
		int brightnessType = mPreferences.getInt(ReaderPreferences.BRIGHTNESS_PREF, BrightnessType.SYSTEM_DEFAULT.getId());
		int brightness = -1;
		if(brightnessType == BrightnessType.LOW_BRIGHTNESS.getId()) {
			brightness = mPreferences.getInt(ReaderPreferences.LOW_BRIGHTNESS_PREF, (int)(SEEKBAR_MAX * .3));
		} else if(brightnessType == BrightnessType.HIGH_BRIGHTNESS.getId()) {
			brightness = mPreferences.getInt(ReaderPreferences.HIGH_BRIGHTNESS_PREF, SEEKBAR_MAX);
		}
		return brightness;
	}
}

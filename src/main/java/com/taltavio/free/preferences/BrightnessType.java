/*
 * Three brightness modes, each pairing a numeric id with a menu icon resource; callers look a mode
 * up by its id or step to the next one.
 */
package com.taltavio.free.preferences;

import com.taltavio.free.R;

public enum BrightnessType {
	SYSTEM_DEFAULT(0, R.drawable.menu_default_brightness),
	HIGH_BRIGHTNESS(1, R.drawable.menu_high_brightness),
	LOW_BRIGHTNESS(2, R.drawable.menu_low_brightness);
	
	int id;
	int menuIconId;
	BrightnessType(int id, int menuIconId) {
		this.id = id;
		this.menuIconId = menuIconId;
	}
	
	public int getId() {
		return this.id;
	}
	
	public int getMenuIconId() {
		return this.menuIconId;
	}
	
	public static BrightnessType getBrightnessTypeById(int id) {
		BrightnessType[] bts = BrightnessType.values();
		for (BrightnessType bt : bts) {
			if (bt.id == id) {
				return bt;
			}
		}
		return null;
	}
	
	public static BrightnessType getNext(int id) {
		// The modulo wrap relies on ids running 0..n-1 with no gaps: id 2 gives (2+1)%3 = 0, so
		// LOW_BRIGHTNESS is followed by SYSTEM_DEFAULT.
		id = (id + 1) % BrightnessType.values().length;
		return getBrightnessTypeById(id);
	}
}

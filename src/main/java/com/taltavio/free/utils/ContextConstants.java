/*
 * Captures display and storage values from an Android Context once and keeps them in one shared
 * instance. build creates it on the first call and returns that same instance afterwards, ignoring
 * later contexts; getInstance returns null until build has run, so build must come first.
 */
package com.taltavio.free.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

import java.io.File;

public class ContextConstants {
	private static ContextConstants instance = null;
	private static String TAG = ContextConstants.class.getName();
	
	public final File CACHE_DIR;
	/**
	 * Pixels per dp, from converting 1 dip with the display metrics; on a display of density 1.5
	 * this is 1.5.
	 */
	public final float PX_TO_DP_RATIO;
	public final float DENSITY;
	public final DensityType DENSITY_TYPE;
	public final int SCREEN_LAYOUT;
	
	public static ContextConstants getInstance() {
		return instance;
	}
	
	private ContextConstants(File cacheDir, 
			float pxToDpRatio, 
			float density,
			int screenLayout) {
		this.CACHE_DIR = cacheDir;
		this.PX_TO_DP_RATIO = pxToDpRatio;
		this.DENSITY = density;
		// Rounded down to the nearest DensityType, e.g. a density of 1.3 gives MDPI.
		this.DENSITY_TYPE = DensityType.getDensityTypeByDensityValue(density);
		this.SCREEN_LAYOUT = screenLayout;
	}
	
	public static ContextConstants build(Context context) {
		if (instance == null) {
			Resources r = context.getResources();
			float pxToDpRatio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					1, 
					r.getDisplayMetrics());
			
			float density = r.getDisplayMetrics().density;
			
			Configuration config = r.getConfiguration();
			int screenLayout = config.screenLayout;
			
			File cacheDir = context.getCacheDir();
			instance = new ContextConstants(cacheDir, 
					pxToDpRatio,
					density,
					screenLayout);
		}
		return instance;
	}
}
